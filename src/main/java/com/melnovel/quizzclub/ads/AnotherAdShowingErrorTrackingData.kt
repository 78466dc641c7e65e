/*
 * Log payload pairing the ad already showing with the rejected one.
 */
package com.melnovel.quizzclub.ads

internal data class AnotherAdShowingErrorTrackingData(
    val shownAd: AdTrackingData?,
    val requestedAd: AdTrackingData,
)
