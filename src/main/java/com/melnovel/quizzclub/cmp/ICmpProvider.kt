/*
 * Contract for a consent provider that initializes, shows the consent form or options screen, and
 * reports state changes through a callback.
 */
package com.melnovel.quizzclub.cmp

internal interface ICmpProvider {
    val currentState: CmpState

    suspend fun initialize()
    suspend fun tryShowConsentForm(): Boolean
    suspend fun tryShowOptions(): Boolean

    fun onChange(callback: (CmpState) -> Unit)
}
