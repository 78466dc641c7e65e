/*
 * Show listener that only reports: each callback is logged as a failure under the Ads category
 * with the ad's tracking data, so any call to it shows up in the logs.
 */
package com.melnovel.quizzclub.ads

import com.melnovel.quizzclub.logs.fail

internal class EmptyAdShowListener<T>(private val adTrackingData: AdTrackingData): IAdShowListener<T> {

    override fun onOpen(opened: Boolean) {
        log("onOpen")
    }

    override fun onResolve(data: T) {
        log("onResolve")
    }

    override fun onClose() {
        log("onClose")
    }

    private fun log(method: String) {
        fail("Ads", message = "Empty ad listener $method called", data = adTrackingData)
    }
}
