/*
 * A showable ad; AdProvider treats a false tryShow result as not ready.
 */
package com.melnovel.quizzclub.ads

interface IAdContainer <T> {
    val trackingData: AdTrackingData

    fun tryShow(listener: IAdShowListener<T>): Boolean
}
