// Stand-in for Firebase Analytics. Not the real SDK: Google's servers are not reachable here. It
// keeps the events it was given.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    object Param {
        const val ITEM_CATEGORY = "item_category"
        const val ITEM_NAME = "item_name"
    }

    object Event {
        const val APP_OPEN = "app_open"
    }

    val events = mutableListOf<Pair<String, Bundle>>()

    fun logEvent(name: String, params: Bundle) {
        events += name to params
    }

    companion object {
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context) = instance
    }
}
