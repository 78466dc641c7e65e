/*
 * A Gson-serialized envelope; rsp holds the respondTo value passed to push.
 */
package com.melnovel.quizzclub.channel

import com.google.gson.JsonElement

open class ChannelMessage {
    var payload: JsonElement? = null
    var rsp: Int? = null
    var uid: Int = 0
    var action: String = ""
    var context: String = ""
}
