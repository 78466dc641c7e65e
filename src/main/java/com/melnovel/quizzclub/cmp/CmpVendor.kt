/*
 * Vendors whose consent can be queried one at a time through ICmpConsent.getVendorConsent.
 */
package com.melnovel.quizzclub.cmp

internal enum class CmpVendor {
    Facebook,
    Adjust,
    Firebase,
}
