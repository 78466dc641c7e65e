// Stand-in for the IronSource SDK's placement (see IronSource.kt).
package com.ironsource.mediationsdk.model

class Placement(val placementName: String, val rewardName: String, val rewardAmount: Int)
