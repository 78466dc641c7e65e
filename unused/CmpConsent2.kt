/*
 * Reads consent from flag strings in which each character at a zero-based index is '1' for yes.
 * Every other character, or a missing one, counts as no. Purpose one gates everything: without it,
 * both the ad mode and every vendor's consent are None. Vendor consent combines a vendor's flag
 * with its legitimate-interest flag, and isDefault marks the all-empty state.
 */
package com.melnovel.quizzclub.cmp

private const val TC_STRING_PREF_NAME = "IABTCF_TCString"

private const val AC_STRING_PREF_NAME = "IABTCF_AddtlConsent"

private const val PURPOSE_CONSENTS_PREF_NAME = "IABTCF_PurposeConsents"

private const val VENDOR_CONSENTS_PREF_NAME = "IABTCF_VendorConsents"

private const val PURPOSE_LEGITIMATE_INTERESTS_PREF_NAME = "IABTCF_PurposeLegitimateInterests"

private const val DEFAULT_PURPOSE_STRING = "0000000000"

internal class CmpConsent2(
    override val tcString: String,
    override val acString: String,
    private val purposeConsents: String,
    private val vendorConsents: String,
    private val purposeLegitimateInterests: String)
    : ICmpConsent {
    companion object {
        /**
         * All strings are empty, so isDefault is true, adMode is None, and every vendor reports
         * None.
         */
        val unknown: CmpConsent2 = CmpConsent2("", "", "", "", "")
    }

    /**
     * Only the first character counts, so an empty string or a leading '0' gives false.
     */
    private val isPurposeOneConsented: Boolean = purposeConsents.getOrNull(0)?.equals('1') ?: false

    override val isDefault: Boolean = (tcString.isEmpty()
        && acString.isEmpty()
        && purposeConsents.isEmpty()
        && vendorConsents.isEmpty()
        && purposeLegitimateInterests.isEmpty()
    )

    /**
     * Recomputed on each read. Personalized vendors are checked first, so All wins when vendors of
     * both kinds have consent.
     */
    override val adMode: CmpAdMode get() = when {
        !isPurposeOneConsented -> CmpAdMode.None
        personalizedAdsVendors.any(this::isVendorConsented) -> CmpAdMode.All
        nonPersonalizedAdsVendors.any(this::isVendorConsented) -> CmpAdMode.NonPersonalized
        else -> CmpAdMode.None
    }

    /**
     * Never returns Unknown. For example, with purpose one given, the vendor's flag '1' and its
     * legitimate-interest flag '0' give Limited, while a vendor flag '0' gives NonPersonalized.
     */
    override fun getVendorConsent(vendor: CmpVendor): CmpVendorConsentType {
        if (!isPurposeOneConsented) return CmpVendorConsentType.None
        return when (isVendorConsented(vendor)) {
            true -> when (isPurposeOneLegitimateInterestsRequested(vendor)) {
                true -> CmpVendorConsentType.Full
                false -> CmpVendorConsentType.Limited
            }
            false -> CmpVendorConsentType.NonPersonalized
        }
    }

    /**
     * Indexes are zero-based, so a string shorter than the index counts as no consent. For
     * example, a 100-character string gives false for Adjust at 183.
     */
    private fun isVendorConsented(vendor: CmpVendor): Boolean = when (vendor) {
        CmpVendor.Facebook -> vendorConsents.getOrNull(96)?.equals('1') ?: false
        CmpVendor.Adjust -> vendorConsents.getOrNull(183)?.equals('1') ?: false
        CmpVendor.Firebase -> vendorConsents.getOrNull(755)?.equals('1') ?: false
    }

    private fun isPurposeOneLegitimateInterestsRequested(vendor: CmpVendor): Boolean = when (vendor) {
        CmpVendor.Facebook -> purposeLegitimateInterests.getOrNull(1)?.equals('1') ?: false
        CmpVendor.Adjust -> purposeLegitimateInterests.getOrNull(4)?.equals('1') ?: false
        CmpVendor.Firebase -> purposeLegitimateInterests.getOrNull(2)?.equals('1') ?: false
    }
}
