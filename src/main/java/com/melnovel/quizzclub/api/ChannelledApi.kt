/*
 * Routes channel calls to named handlers and sends replies, errors and events back on the same
 * channel. At construction it subscribes to CHANNEL_CALL messages for the subclass's context,
 * reads the payload's method field and runs the handler registered under that name. registerAction
 * and registerAsyncAction wrap callbacks so that failures pass through handleError and return to
 * the caller as a CHANNEL_ERROR reply. onDestroy ends the subscription.
 */
package com.melnovel.quizzclub.api

import com.google.gson.Gson
import com.melnovel.quizzclub.channel.ActionChannel
import com.melnovel.quizzclub.channel.CHANNEL_CALL
import com.melnovel.quizzclub.channel.CHANNEL_CALLBACK
import com.melnovel.quizzclub.channel.CHANNEL_ERROR
import com.melnovel.quizzclub.channel.ChannelError
import com.melnovel.quizzclub.channel.ChannelMessage
import com.melnovel.quizzclub.channel.ISubscription
import com.melnovel.quizzclub.logs.fail
import java.security.InvalidParameterException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class ChannelledApi(protected val channel: ActionChannel, protected val context: String) {
    /**
     * Error reply body: error falls back to "An error occurred" when the throwable has no message,
     * and data is filled only from a ChannelError's payload.
     */
    class ErrorPayload(e: Throwable? = null) {
        var message: Any? = null
        var error: String = "An error occurred"
        var data: Any? = null

        init {
            if (e != null) {
                error = e.message ?: error
                if (e is ChannelError) {
                    data = e.payload
                }
            }
        }
    }

    /**
     * Keyed by lowercase name; registering the same name again replaces the earlier handler.
     */
    private val api: MutableMap<String, (ChannelMessage) -> Unit> = mutableMapOf()

    val json: Gson = Gson()

    private var subscription: ISubscription = channel.takeEvery(
            {
                it.action == CHANNEL_CALL && it.context == context
            }) {
        // A non-object payload, a missing method field or an unregistered name is dropped with no
        // reply. Both this lookup and registerAction lowercase the name, so "Get" reaches the
        // "get" handler.
        val method = if (it.payload?.isJsonObject == true) {
            it.payload?.asJsonObject?.getAsJsonPrimitive("method")?.asString?.lowercase()
        } else {
            null
        }
        if(method?.isNotEmpty() == true && api.containsKey(method)) {
            try {
                api[method]?.invoke(it)
            } catch (e: Throwable) {
                fail(it.context, e)
            }
        }
    }

    fun channelPush(action: String, payload: Any?, respondTo: Int? = null) {
        channel.push(action, context, payload, respondTo)
    }

    fun channelCall(payload: Any?) {
        channelPush(CHANNEL_CALL, payload)
    }

    fun channelCallback(respondTo: Int, payload: Any?) {
        channelPush(CHANNEL_CALLBACK, payload, respondTo = respondTo)
    }

    fun channelError(respondTo: Int?, error: String, payload: Any? = null) {
        // The error payload is a two-element list, e.g. ["invalid payload", null].
        channelPush(CHANNEL_ERROR, listOf(error, payload), respondTo = respondTo)
    }

    fun onDestroy() {
        subscription.unsubscribe()
    }

    fun registerAction(action: String, callback: (ChannelMessage) -> Unit) {
        registerAction(action, ChannelMessage::class.java, callback)
    }

    fun <TPayload> registerAction(action: String, payloadType: Class<TPayload>, callback: (TPayload) -> Unit) {
        val actionLowercase = action.lowercase()
        api[actionLowercase] = {
            try {
                val payload = mapPayload(it, payloadType)
                callback(payload)
            } catch (e: Throwable) {
                handleError(it, e)
            }
        }
    }

    fun registerAsyncAction(action: String, callback: suspend (ChannelMessage) -> Unit) {
        registerAction(action) {
            // The handler returns as soon as the coroutine starts, so the coroutine's own catch is
            // what reports failures; an exception thrown later would never reach the synchronous
            // wrapper.
            GlobalScope.launch {
                try {
                    callback(it)
                } catch (e: Throwable) {
                    handleError(it, e)
                }
            }
        }
    }

    fun <TPayload> registerAsyncAction(action: String, payloadType: Class<TPayload>, callback: suspend (TPayload) -> Unit) {
        registerAction(action) {
            GlobalScope.launch {
                try {
                    val payload: TPayload = mapPayload(it, payloadType)
                    callback(payload)
                } catch (e: Throwable) {
                    handleError(it, e)
                }
            }
        }
    }

    /**
     * Returns the message itself when ChannelMessage is requested, otherwise deserializes the
     * payload with Gson; a missing payload or a null result throws InvalidParameterException,
     * which the registered wrappers turn into an error reply.
     */
    protected fun <TPayload> mapPayload(message: ChannelMessage, payloadType: Class<TPayload>): TPayload =
            @Suppress("UNCHECKED_CAST")
            when {
                payloadType == ChannelMessage::class.java -> message
                message.payload != null -> json.fromJson(message.payload, payloadType)
                else -> null
            } as TPayload ?: throw InvalidParameterException("invalid payload")

    /**
     * Logs with the original message attached, then replies to message.uid so the caller can match
     * the error to its call.
     */
    internal fun handleError(message: ChannelMessage, e: Throwable) {
        val payload = ErrorPayload(e)
        payload.message = message

        fail(context, e, data = payload)

        channelError(message.uid, payload.error, payload.data)
    }
}
