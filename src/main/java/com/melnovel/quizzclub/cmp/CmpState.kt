/*
 * Immutable snapshot of consent-provider state: its load status, whether the consent form or the
 * options screen is required, and the current consent.
 */
package com.melnovel.quizzclub.cmp

internal class CmpState(
    val status: Status,
    val consentFormRequired: Boolean = false,
    val manageOptionsRequired: Boolean = false,
    val consent: ICmpConsent) {
    companion object {
        /**
         * The initial state, before any consent has been read.
         */
        val loading: CmpState = CmpState(status = Status.Loading, consent = CmpConsent.unknown)
    }

    enum class Status {
        Loading,
        Ready,
        Failed,
    }
}
