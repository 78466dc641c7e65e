/*
 * Lazily builds one instance per companion from the first argument it is given, using
 * double-checked locking on a volatile field.
 */
package com.melnovel.quizzclub.utils

open class Singleton<T, A>(private var creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        if (instance == null) {
            synchronized(this) {
                if (instance == null) instance = creator(arg)
            }
        }
        // Every call passes its argument on, so a reinitializable instance always holds the latest
        // one.
        if (instance is IReinitializableSingleton<*>) {
            (instance as IReinitializableSingleton<A>).initialize(arg)
        }
        return instance!!
    }
}
