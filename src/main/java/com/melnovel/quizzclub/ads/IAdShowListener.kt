/*
 * Receives an ad's open outcome, its result value, and its closing.
 */
package com.melnovel.quizzclub.ads

interface IAdShowListener<T> {
    fun onOpen(opened: Boolean)
    fun onResolve(data: T)
    fun onClose()
}
