/*
 * Reads IAB TCF consent values from SharedPreferences and derives an ad mode and per-vendor
 * consent from them. Every value is read once, in declaration order, during construction, so later
 * changes to the preferences need a new instance. The purpose strings are treated as zero-based
 * '1'/'0' flags: calculateAdMode turns them into a CmpAdMode, and getVendorConsent combines that
 * mode with the vendor's entry parsed from the additional consent string. The companion supplies
 * the fixed unknown and notRequired instances and the parsing helpers.
 */
package com.melnovel.quizzclub.cmp

import android.content.SharedPreferences

internal class CmpConsent(preferences: SharedPreferences) : ICmpConsent {
    override val tcString: String = preferences.getString("IABTCF_TCString", "") ?: ""

    override val acString: String = preferences.getString("IABTCF_AddtlConsent", "") ?: ""

    // AC parsing fields
    private val acVendorConsents = getACVendorConsents(acString)

    // TC parsing fields
    private val purposeConsents = preferences.getString(
        "IABTCF_PurposeConsents",
        "0000000000",
    ) ?: "0000000000"

    /**
     * Like purposeConsents, a missing value becomes ten '0' characters. If both are missing, no
     * flag is set and calculateAdMode returns None.
     */
    private val purposeLegitimateInterests = preferences.getString(
        "IABTCF_PurposeLegitimateInterests",
        "0000000000",
    ) ?: "0000000000"

    private val vendorConsents = preferences.getString(
        "IABTCF_VendorConsents",
        "0"
    ) ?: "0"

    private val unclearVendors = vendorsAreUnclear()

    /**
     * Example: consents "0000000000" with legitimate interests "0100001011" gives true. A stored
     * empty consents string also passes the all check.
     */
    override val isDefault = purposeConsents.all { it == '0' } && isSufficientLegitimateInterest()

    override fun getVendorConsent(vendor: CmpVendor): CmpVendorConsentType {
        // A vendor missing from acVendorIdMap is reported as Unknown.
        val acVendorId = acVendorIdMap[vendor] ?: return CmpVendorConsentType.Unknown
        // A vendor the additional consent string doesn't list has no consent.
        val vendorConsent = acVendorConsents[acVendorId] ?: return CmpVendorConsentType.None
        // calculateAdMode never yields Unknown, so this conversion does not throw here.
        val adModeConsent = adMode.toVendorConsentType()

        // Enum comparison follows the declaration order of CmpVendorConsentType, so the
        // later-declared of the two values is returned.
        return if (adModeConsent > vendorConsent) {
            adModeConsent
        } else {
            vendorConsent
        }
    }

    /**
     * Property initializers run from top to bottom, so the purpose strings above are already set
     * when this runs.
     */
    override val adMode = calculateAdMode()

    private fun calculateAdMode(): CmpAdMode {
        // Positions 1, 6, 8 and 9 each need either a consent flag or a legitimate interest flag.
        val isEnoughFlags = (purposeConsents.hasFlag(1) || purposeLegitimateInterests.hasFlag(1))
                && (purposeConsents.hasFlag(6) || purposeLegitimateInterests.hasFlag(6))
                && (purposeConsents.hasFlag(8) || purposeLegitimateInterests.hasFlag(8))
                && (purposeConsents.hasFlag(9) || purposeLegitimateInterests.hasFlag(9))

        if (!isEnoughFlags) {
            return CmpAdMode.None
        }

        // Example: consents "1000001011" with legitimate interests "0100000000" passes the check
        // above. Position 2 is unset, so the result is NonPersonalized.
        if (purposeConsents.hasFlag(0)
            && purposeConsents.hasFlag(2)
            && purposeConsents.hasFlag(3)
        ) {
            return CmpAdMode.All
        }

        if (purposeConsents.hasFlag(0)) {
            return CmpAdMode.NonPersonalized
        }

        // Example: consents "0000000000" with legitimate interests "0100001011" ends here.
        return CmpAdMode.Limited
    }

    companion object {
        val unknown: ICmpConsent = object : ICmpConsent {
            override val isDefault = false
            override val tcString = ""
            override val acString = ""
            override val adMode = CmpAdMode.Unknown
            override fun getVendorConsent(vendor: CmpVendor) = CmpVendorConsentType.Unknown
        }

        /**
         * Grants All and Full to every vendor, with isDefault true.
         */
        val notRequired: ICmpConsent = object : ICmpConsent {
            override val isDefault = true
            override val tcString = ""
            override val acString = ""
            override val adMode = CmpAdMode.All
            override fun getVendorConsent(vendor: CmpVendor) = CmpVendorConsentType.Full
        }

        /**
         * An index past the end counts as unset, so short strings such as "0" never throw.
         */
        private fun String.hasFlag(index: Int) = length > index && get(index) == '1'

        /**
         * Maps a CmpVendor to its numeric id in the additional consent string.
         */
        private val acVendorIdMap = mapOf(
            CmpVendor.Facebook to 89,
        )

        /**
         * Unknown has no matching consent type, so it throws.
         */
        private fun CmpAdMode.toVendorConsentType() =
            when (this) {
                CmpAdMode.All -> CmpVendorConsentType.Full
                CmpAdMode.NonPersonalized -> CmpVendorConsentType.NonPersonalized
                CmpAdMode.Limited -> CmpVendorConsentType.Limited
                CmpAdMode.None -> CmpVendorConsentType.None
                else -> throw IllegalArgumentException("Unknown ad mode")
            }

        /**
         * The part before the first '~' is ignored. Example: "2~1.89.x~89.5" gives 1 Full and 5
         * Limited, with 89 overwritten from Full to Limited; "x" is skipped.
         */
        private fun getACVendorConsents(acString: String): Map<Int, CmpVendorConsentType> {
            if (acString.isEmpty()) {
                return mapOf()
            }

            val parts = acString.split('~')

            // A string without '~' gives an empty map, so every mapped vendor gets None.
            if (parts.size < 2) {
                return mapOf()
            }

            val result = mutableMapOf<Int, CmpVendorConsentType>()

            // Vendors in the second part get full consent, those in the third part limited consent.
            parseVendorList(parts[1]).forEach { result[it] = CmpVendorConsentType.Full }

            if (parts.size >= 3) {
                parseVendorList(parts[2]).forEach { result[it] = CmpVendorConsentType.Limited }
            }

            return result
        }

        private fun parseVendorList(vendorListString: String): Sequence<Int> = sequence {
            if (vendorListString.isEmpty()) {
                return@sequence
            }

            for (strVendorId in vendorListString.split('.')) {
                // Empty or non-numeric entries, such as the gap in "1..2", are skipped rather than
                // failing.
                val vendorId = strVendorId.toIntOrNull() ?: continue
                yield(vendorId)
            }
        }
    }

    /**
     * Checks whether the vendor consents string does not match the expected pattern.
     */
    private fun vendorsAreUnclear(): Boolean {
        if ("".isNotEmpty()) {
            val vendorConsentsPart = vendorConsents

            if (vendorConsentsPart.length < 0) {
                return true
            }

            return !"".replace("0", "[01]").plus("[01]*").toRegex().matches(vendorConsentsPart)
        }

        return false
    }

    /**
     * All four legitimate interest positions must be '1'; isDefault is the only caller.
     */
    private fun isSufficientLegitimateInterest(): Boolean {
        return purposeLegitimateInterests.hasFlag(1)
                && purposeLegitimateInterests.hasFlag(6)
                && purposeLegitimateInterests.hasFlag(8)
                && purposeLegitimateInterests.hasFlag(9)
    }
}
