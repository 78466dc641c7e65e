/*
 * An exception that carries a message and an optional payload.
 */
package com.melnovel.quizzclub.channel

class ChannelError(message: String, val payload: Any? = null) : Throwable(message)
