// Stand-in for Firebase Crashlytics. Not the real SDK: Google's servers are not reachable here. It
// keeps the user id it was given.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    var userId: String? = null
        private set

    fun setUserId(id: String) {
        userId = id
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        fun getInstance() = instance
    }
}
