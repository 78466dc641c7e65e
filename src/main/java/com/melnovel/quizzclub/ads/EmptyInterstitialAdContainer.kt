/*
 * Interstitial container whose tryShow always returns false without using the listener, so showAd
 * reports it as not ready.
 */
package com.melnovel.quizzclub.ads

internal class EmptyInterstitialAdContainer: IAdContainer<Boolean> {

    override val trackingData: AdTrackingData = AdTrackingData(adName = "emptyInterstitial")

    override fun tryShow(listener: IAdShowListener<Boolean>): Boolean {
        return false
    }
}
