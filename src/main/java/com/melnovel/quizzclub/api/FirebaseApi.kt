/*
 * Registers the "token" action on the "firebase" channel, which asks the sender to resend any
 * existing token.
 */
package com.melnovel.quizzclub.api

import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.firebase.FirebaseTokenSender

class FirebaseApi(owner: MainActivity, private val sender: FirebaseTokenSender) : ChannelledApi(owner.channel, "firebase") {

  init {
    registerAction("token") {
      sender.trySendExistingToken()
    }
  }
}
