package com.melnovel.quizzclub.utils

/**
 * A singleton that Singleton.getInstance hands every caller's argument to, not only the first.
 */
interface IReinitializableSingleton<A> {
    fun initialize(context: A)
}
