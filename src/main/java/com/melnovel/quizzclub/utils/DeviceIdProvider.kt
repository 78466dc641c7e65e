/*
 * Gives one id per install: the cached copy if set, else the saved preference, else a new random
 * UUID that is saved before use.
 */
package com.melnovel.quizzclub.utils

import android.content.Context
import java.util.UUID

/**
 * The device id is made once for the install and kept in the app's preferences.
 */
object DeviceIdProvider {
    private const val PREFERENCES_NAME = "com.melnovel.quizzclub.device"
    private const val DEVICE_ID_KEY = "DEVICE_ID"

    @Volatile
    var deviceId: String? = null
        private set

    /**
     * Synchronized so two first callers cannot each make and save a different UUID.
     */
    @Synchronized
    fun tryInitialize(context: Context): String {
        deviceId?.let { return it }
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val id = preferences.getString(DEVICE_ID_KEY, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(DEVICE_ID_KEY, it).apply() }
        deviceId = id
        return id
    }
}
