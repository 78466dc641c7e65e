/*
 * Keeps the latest messaging token in SharedPreferences with an IS_NEW flag, and hands it out once
 * through tryGet. set stores the token and marks it new. The first getInstance call runs
 * initialize, which reloads the token only while it is still marked new. tryGet returns it once
 * and null after that. saveChanges, called after the read, drops the token from memory and clears
 * the flag, so later launches do not reload it. The stored token string itself is never removed.
 */
package com.melnovel.quizzclub.firebase

import android.content.Context
import android.content.SharedPreferences

private const val SHARED_PREFERENCES_NAME = "com.melnovel.quizzclub.firebase"

private const val IS_NEW_KEY = "IS_NEW"

private const val TOKEN_KEY = "TOKEN"

internal class FirebaseTokenManager {
    companion object {
        @Volatile
        private var instance: FirebaseTokenManager? = null

        /**
         * Lazy double-checked singleton. The context only matters on the first call, when it is
         * used to load the stored token.
         */
        fun getInstance(context: Context): FirebaseTokenManager {
            tryInitialize(context)
            return instance!!
        }

        private fun tryInitialize(context: Context) {
            if (instance == null) {
                synchronized(FirebaseTokenManager::class.java) {
                    if (instance == null) {
                        instance = FirebaseTokenManager().also { result -> result.initialize(context) }
                    }
                }
            }
        }
    }

    private var currentToken: Token? = null

    fun initialize(context: Context) {
        val preferences = getPreferences(context)
        val isNew = preferences.getBoolean(IS_NEW_KEY, false)
        if (isNew) {
            val tokenValue = preferences.getString(TOKEN_KEY, null)
            if (tokenValue != null) {
                currentToken = Token(tokenValue)
            }
        }
    }

    /**
     * Returns the token on the first call only. It returns null afterwards, or when no token is
     * held.
     */
    fun tryGet(): String? = currentToken?.tryGet()

    fun saveChanges(context: Context) {
        val token = currentToken
        // Does nothing while the token is unread, so an unread token stays marked new for the next
        // launch.
        if (token != null && token.isGot) {
            currentToken = null
            val preferences = getPreferences(context)
            preferences.edit()
                .putBoolean(IS_NEW_KEY, false)
                .apply()
        }
    }

    /**
     * Replaces any held token, even one already read, with a fresh unread one.
     */
    fun set(context: Context, token: String) {
        currentToken = Token(token)
        val preferences = getPreferences(context)
        preferences.edit()
            .putBoolean(IS_NEW_KEY, true)
            .putString(TOKEN_KEY, token)
            .apply()
    }

    private fun getPreferences(context: Context): SharedPreferences {
        val appContext = context.applicationContext
        return appContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * One-shot holder whose isGot flag becomes true on the first read.
     */
    private class Token(private val value: String) {
        var isGot: Boolean = false
            private set

        fun tryGet(): String? = if (!isGot) {
            isGot = true
            value
        } else {
            null
        }
    }
}
