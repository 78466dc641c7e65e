// Stand-in for Google Play services' advertising-id client. Not the real one: Google Play
// services is on no machine here. The id is a random one kept for the install.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    fun getAdvertisingIdInfo(context: Context): Info {
        val preferences = context.getSharedPreferences("gms.ads.identifier", Context.MODE_PRIVATE)
        val id = preferences.getString("id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("id", it).apply() }
        return Info(id, false)
    }
}
