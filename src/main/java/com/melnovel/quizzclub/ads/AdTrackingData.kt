/*
 * Identifies an ad in logs by name and optional unit id.
 */
package com.melnovel.quizzclub.ads

data class AdTrackingData(
    val adName: String,
    val adUnitId: String? = null,
)
