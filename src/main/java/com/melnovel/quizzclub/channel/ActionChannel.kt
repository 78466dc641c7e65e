/*
 * Carries JSON messages between native code and a web view: push serializes a ChannelMessage with
 * Gson and calls CordovaMessageReceived in the page, while put parses incoming JSON and offers it
 * to the subscriptions. While detached, both directions are queued instead, and attach replays
 * outgoing messages first, then incoming ones. Subscriptions from take fire once and are removed;
 * takeEvery chains a fresh one after each delivery.
 */
package com.melnovel.quizzclub.channel

import com.google.gson.Gson
import com.melnovel.quizzclub.logs.info
import com.melnovel.quizzclub.webview.IWebView

internal const val CHANNEL_CALL = "call"
internal const val CHANNEL_CALLBACK = "callback"
internal const val CHANNEL_ERROR = "error"

class ActionChannel(private val webView: IWebView) {
    val subscriptions = mutableListOf<ChannelSubscription>()

    /**
     * Next uid to assign. It advances only for messages actually sent, and detach does not reset
     * it.
     */
    private var uid = 0
    private var isAttached = false
    private val inboundBuffer = mutableListOf<String>()
    private val outboundBuffer = mutableListOf<ChannelMessage>()
    private val json = Gson()

    fun attach() {
        info("CordovaActionChannel", "channel attached")

        // The flag is set before flush so that the replayed push and put calls send and deliver
        // instead of queueing again.
        this.isAttached = true
        flush()
    }

    fun detach() {
        info("CordovaActionChannel", "channel detached")

        this.isAttached = false
        // Queued messages in both directions are dropped, not kept for the next attach.
        this.inboundBuffer.clear()
        this.outboundBuffer.clear()
    }

    fun push(action: String, context: String, payload: Any?, respondTo: Int? = null): Int? {
        val message = ChannelMessage()

        message.rsp = respondTo
        message.action = action
        message.context = context
        message.payload = payload?.let { json.toJsonTree(it) }

        // A buffered message has no uid yet, so the caller gets null; flush later sends it with a
        // fresh uid.
        if (!isAttached) {
            outboundBuffer.add(message)
            return null
        }

        message.uid = uid++
        val jsonMessage = json.toJson(message)
        info("CordovaActionChannel", "channel push $action", jsonMessage)

        webView.evaluateJavascript("CordovaMessageReceived($jsonMessage);")
        return message.uid
    }

    fun put(data: String) {
        if (!isAttached) {
            inboundBuffer.add(data)
        } else {
            val message = json.fromJson(data, ChannelMessage::class.java)

            // The loop runs over a copy, so unsubscribe calls and subscriptions added during fire
            // don't disturb it. A subscription added here is not offered this same message.
            subscriptions.toList().forEach {
                try {
                    if (it.match(message)) {
                        it.fire(message)
                        it.unsubscribe()
                    }
                } catch(e: Throwable) {
                    it.unsubscribe()
                }
            }
        }
    }

    fun take(predicate: (ChannelMessage) -> Boolean, callback: (ChannelMessage) -> Unit) =
        ChannelSubscription(this, predicate, callback).also { subscriptions.add(it) }

    fun takeEvery(predicate: (ChannelMessage) -> Boolean, callback: (ChannelMessage) -> Unit): ISubscription {
        var isCanceled = false
        var current: ISubscription? = null

        lateinit var resubscribe: () -> Unit
        resubscribe = {
            if (!isCanceled) {
                current = take(predicate) {
                    try {
                        callback(it)
                    } finally {
                        // This runs even if callback throws. It registers the next one-shot
                        // subscription before put removes the current one.
                        resubscribe()
                    }
                }
            }
        }

        resubscribe()

        return object : ISubscription {
            override fun unsubscribe() {
                isCanceled = true
                current?.unsubscribe()
            }
        }
    }

    private fun flush() {
        if (!isAttached) return

        info("CordovaActionChannel", "channel flush")

        while (outboundBuffer.isNotEmpty()) {
            val message = outboundBuffer.removeAt(0)

            push(
                action = message.action,
                context = message.context,
                payload = message.payload,
                respondTo = message.rsp,
            )
        }

        while (inboundBuffer.isNotEmpty()) {
            val message = inboundBuffer.removeAt(0)

            put(message)
        }
    }
}
