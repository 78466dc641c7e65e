/*
 * Handles the "share" action on the "social" channel. It parses a ShareRequest from the payload,
 * builds a plain-text ACTION_SEND intent and opens the system chooser for it. The shared text is
 * the url when it is non-empty, otherwise the message. A subject is added only when it is
 * non-empty.
 */
package com.melnovel.quizzclub.api

import android.content.Intent
import com.melnovel.quizzclub.MainActivity

class SocialApi(
  private val owner: MainActivity
) :
  ChannelledApi(owner.channel, "social") {

  init {
    registerAction("share") { message ->
      val request: ShareRequest? = json.fromJson(message.payload.toString(), ShareRequest::class.java)
      val shareIntent = Intent()
      shareIntent.action = Intent.ACTION_SEND
      shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
      shareIntent.type = "text/plain"
      if (request != null) {
        if (request.url != null && request.url!!.isNotEmpty()) {
          // The url wins over the message.
          shareIntent.putExtra(Intent.EXTRA_TEXT, request.url)
        } else if (request.message != null && (request.message?.isNotEmpty() == true)) {
          shareIntent.putExtra(Intent.EXTRA_TEXT, request.message)
        }
      }
      if (request?.subject != null && request.subject?.isNotEmpty() == true) {
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, request.subject)
      }
      owner.startActivity(Intent.createChooser(shareIntent, null))
      // Success is reported as soon as the chooser is started, not when the user actually
      // completes a share.
      channelCallback(message.uid, ShareResponse().apply {
        this.success = true
      })
    }
  }

  class ShareRequest {
    var subject: String? = null
    var message: String? = null
    var url: String? = null
    var provider: String? = null
  }

  class ShareResponse {
    var success: Boolean = false
  }

}
