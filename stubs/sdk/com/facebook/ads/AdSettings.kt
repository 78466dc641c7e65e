// Stand-in for Facebook's Audience Network AdSettings. Not the real SDK: Facebook's servers are
// not reachable here. It keeps the data-processing options it was given.
package com.facebook.ads

object AdSettings {
    var dataProcessingOptions: Array<String>? = null
        private set

    fun setDataProcessingOptions(options: Array<String>, country: Int, state: Int) {
        dataProcessingOptions = options
    }
}
