/*
 * Read-only view of stored consent: the consent strings, the ad mode, and consent for each vendor.
 */
package com.melnovel.quizzclub.cmp

internal interface ICmpConsent {
    val isDefault: Boolean
    val adMode: CmpAdMode
    val tcString: String
    val acString: String

    fun getVendorConsent(vendor: CmpVendor): CmpVendorConsentType
}
