@file:JvmName("ActionChannelKt")

package com.melnovel.quizzclub.channel

internal const val CHANNEL_CALL = "call"
internal const val CHANNEL_CALLBACK = "callback"
internal const val CHANNEL_ERROR = "error"
