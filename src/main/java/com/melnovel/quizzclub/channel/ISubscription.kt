/*
 * A handle for cancelling a registration made through take or takeEvery.
 */
package com.melnovel.quizzclub.channel

interface ISubscription {
    fun unsubscribe()
}
