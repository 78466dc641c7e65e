/*
 * Keeps the app's settings as one JSON string in the activity's private preferences, with a single
 * shared instance handed out by the companion. Construction loads the stored value. save replaces
 * the in-memory settings, writes them back and then calls every registered listener with the new
 * value, in the order the listeners were registered.
 */
package com.melnovel.quizzclub.utils

import android.app.Activity
import android.content.Context
import com.google.gson.Gson
import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.api.SETTINGS_KEY

class SettingsProvider private constructor(private var context: Activity) : IReinitializableSingleton<MainActivity> {
    private val listeners = mutableListOf<(AppSettings) -> Unit>()
    lateinit var settings: AppSettings
    private val json = Gson()

    companion object : Singleton<SettingsProvider, MainActivity>(::SettingsProvider)

    init {
        load()
    }

    fun save(newAppSettings: AppSettings) {
        settings = newAppSettings
        val preferences = context.getPreferences(Context.MODE_PRIVATE)
        // apply() writes asynchronously, so listeners may run before the value reaches disk.
        preferences.edit().putString(SETTINGS_KEY, json.toJson(settings)).apply()
        triggerListeners()
    }

    fun onChange(callback: (AppSettings) -> Unit) {
        listeners.add(callback)
    }

    private fun triggerListeners() {
        for (listener in listeners) {
            listener(settings)
        }
    }

    private fun load() {
        val preferences = context.getPreferences(Context.MODE_PRIVATE)
        val savedSettings = preferences.getString(SETTINGS_KEY, null)
        // A missing or empty stored string falls back to a default AppSettings().
        settings = if (savedSettings.isNullOrEmpty()) AppSettings() else json.fromJson(savedSettings, AppSettings::class.java)
    }

    override fun initialize(context: MainActivity) {
        this.context = context
    }
}
