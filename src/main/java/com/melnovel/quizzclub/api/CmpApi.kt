/*
 * Exposes the consent state of an ICmpProvider over the "cmp" channel context. A "get" call is
 * answered with a JSON snapshot built by getStatePayload, "manageoptions" shows the options form
 * inside a coroutine, and every state change the provider reports is pushed unprompted as a
 * "changed" message with the same JSON shape.
 */
package com.melnovel.quizzclub.api

import com.google.gson.JsonObject
import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.channel.ChannelMessage
import com.melnovel.quizzclub.cmp.CmpState
import com.melnovel.quizzclub.cmp.ICmpProvider

internal class CmpApi(private val owner: MainActivity, private val cmpProvider: ICmpProvider) : ChannelledApi(owner.channel, "cmp") {

    /**
     * Enum fields such as status and adMode are sent as their constant names, not as ordinals.
     */
    private fun getStatePayload(cmp: CmpState): JsonObject {
        val payload = JsonObject()
        payload.addProperty("status",cmp.status.name)
        payload.addProperty("consentFormRequired", cmp.consentFormRequired)
        payload.addProperty("manageOptionsRequired", cmp.manageOptionsRequired)
        val consent = JsonObject()
        consent.addProperty("adMode", cmp.consent.adMode.name)
        consent.addProperty("tcString",cmp.consent.tcString)
        consent.addProperty("acString", cmp.consent.acString)
        consent.addProperty("isDefault", cmp.consent.isDefault)
        payload.add("consent", consent)

        return payload
    }

    init {
        registerAction("get") {
            val payload = getStatePayload(cmpProvider.currentState)
            channelCallback(it.uid, payload)
        }

        registerAsyncAction("manageoptions", ::manageOptions)

        cmpProvider.onChange {
            val payload = getStatePayload(it)
            // No respondTo is given, so this is an event rather than a reply to any call.
            channelPush("changed", payload)
        }
    }
    internal suspend fun manageOptions(message: ChannelMessage) {
        cmpProvider.tryShowOptions()
    }
}
