/*
 * Pairs a tracked ad with an optional error code and attempt count.
 */
package com.melnovel.quizzclub.ads

data class AdErrorTrackingData(val ad: AdTrackingData?, val errorCode: Int? = null, val attempt: Int? = null)
