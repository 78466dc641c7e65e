/*
 * Posts true while any network with internet capability is known and false once the last one is
 * lost; the value is seeded from the active network when observed, then follows the callbacks.
 */
package com.melnovel.quizzclub.webview

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.LiveData

/**
 * Whether the device is online. It follows ConnectivityManager's network callbacks while it has
 * observers.
 */
class ConnectionLiveData(context: Context) : LiveData<Boolean>() {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networks = mutableSetOf<Network>()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            synchronized(networks) { networks.add(network) }
            postValue(true)
        }

        override fun onLost(network: Network) {
            // Example: with A and B available, losing A posts true, then losing B posts false.
            postValue(synchronized(networks) { networks.remove(network); networks.isNotEmpty() })
        }
    }

    override fun onActive() {
        // Set directly on the main thread so observers have a value before any callback posts.
        @Suppress("DEPRECATION")
        value = connectivityManager.activeNetworkInfo?.isConnected == true
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        connectivityManager.registerNetworkCallback(request, callback)
    }

    override fun onInactive() {
        connectivityManager.unregisterNetworkCallback(callback)
        // Cleared so networks from an earlier active period are not counted after registering
        // again.
        synchronized(networks) { networks.clear() }
    }
}
