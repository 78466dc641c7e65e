/*
 * Callbacks a container uses to report load failures and successes with their attempt number, and
 * to schedule reloads.
 */
package com.melnovel.quizzclub.ads

interface IAdContainerEventListener {
    fun onLoadingFailure(
        trackingData: AdTrackingData,
        errorCode: Int,
        attempt: Int,
    )

    fun scheduleAdReload(callback: () -> Unit)

    fun onAdLoaded(trackingData: AdTrackingData, errorCode: Int?, attempt: Int)
}
