/*
 * A one-shot listener kept in an ActionChannel's list; unsubscribing removes it from that list.
 */
package com.melnovel.quizzclub.channel

class ChannelSubscription(
    private val channel: ActionChannel,
    val match: (ChannelMessage) -> Boolean,
    val fire: (ChannelMessage) -> Unit,
) : ISubscription {
    override fun unsubscribe() {
        channel.subscriptions.remove(this)
    }
}
