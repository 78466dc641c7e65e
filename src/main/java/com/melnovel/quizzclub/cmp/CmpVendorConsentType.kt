/*
 * Levels of consent that ICmpConsent.getVendorConsent reports for a single vendor.
 */
package com.melnovel.quizzclub.cmp

internal enum class CmpVendorConsentType {
    Full,
    NonPersonalized,
    Limited,
    None,
    Unknown,
}
