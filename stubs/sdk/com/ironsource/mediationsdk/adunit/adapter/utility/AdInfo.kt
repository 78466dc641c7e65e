// Stand-in for the IronSource SDK's ad info (see IronSource.kt).
package com.ironsource.mediationsdk.adunit.adapter.utility

class AdInfo
