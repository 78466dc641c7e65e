/*
 * Routes ad calls from the activity to one ad provider picked at run time. tryInitialize loads ad
 * configuration, maps its platform name to a provider factory and initializes that provider on the
 * UI thread. Until then, each show call answers its callback at once. Atomic flags let only one
 * initialization and one advertising id lookup run at a time, and are cleared afterwards so a
 * later call can retry.
 */
package com.melnovel.quizzclub.ads

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.ads.adMob.AdMobAdProvider
import com.melnovel.quizzclub.ads.ironSource.IronSourceAdProvider
import com.melnovel.quizzclub.logs.fail
import com.melnovel.quizzclub.utils.IReinitializableSingleton
import com.melnovel.quizzclub.utils.Singleton
import java.util.concurrent.atomic.AtomicBoolean

class AdManager private constructor(private var activity: MainActivity) : IAdManager, IReinitializableSingleton<MainActivity> {

	var provider: IAdProvider? = null
	var initialized = false

	companion object : Singleton<AdManager, MainActivity>(::AdManager) {

		// Maps the platform name from the ad configuration to its provider factory
		val adProviders = mapOf<String, (MainActivity) -> IAdProvider>(
			"AdMob" to { activity -> AdMobAdProvider(activity) },
			"IronSource" to { activity -> IronSourceAdProvider(activity) },
		)

		private const val LOG_CATEGORY = "Ads"
	}

	private val adApi = AdApi()
	private var initializationStarted = AtomicBoolean(false)
	override fun tryInitialize() {
		// getAndSet claims the flag atomically, so a second call during a pending load returns
		// without loading.
		if (!initializationStarted.getAndSet(true) && !initialized) {
			adApi.tryLoad { data ->
				if (data?.age == null || data.platform == null) {
					// Configuration without age or platform counts as unusable, and clearing the
					// flag allows a retry.
					initializationStarted.set(false)
				} else runOnMainThread {
					try {
						// A retry keeps any existing provider. An unknown platform name throws, is
						// logged below and leaves initialized false.
						if (provider == null) provider = adProviders[data.platform]?.invoke(activity)
							?: throw IllegalStateException("Unsupported ad provider")
						provider?.initialize(data)
						initialized = true
					} catch (e: Throwable) {
						fail(LOG_CATEGORY, e, "Failed to initialize ads", data)
					} finally {
						initializationStarted.set(false)
					}
				}
			}
		}
	}

	private var attributionSent = false
	private val attributionStarted = AtomicBoolean(false)
	override fun trySendAdvertisingId() {
		if (!attributionSent && !attributionStarted.getAndSet(true)) {
			// getAdvertisingIdInfo blocks and must not run on the main thread.
			Thread {
				try {
					val info = AdvertisingIdClient.getAdvertisingIdInfo(activity)
					if (!info.id.isNullOrEmpty()) {
						adApi.trySendAdvertisingId(info.id!!, info.isLimitAdTrackingEnabled)
						// An empty id leaves this false, so a later call tries again.
						attributionSent = true
					}
				} catch (e: Throwable) {
					fail(LOG_CATEGORY, e, "Failed to get advertising id")
				} finally {
					attributionStarted.set(false)
				}
			}.start()
		}
	}

	override fun initialize(context: MainActivity) {
		activity = context
		provider?.onNewContext()
	}

	override fun showInterstitialAd(callback: (Boolean?) -> Unit) = provider?.showInterstitialAd(callback)
		?: callback(null)

	override fun showRewardedAd(
		adName: String,
		callback: (RewardedAdResult?) -> Unit,
	) {
		provider?.showRewardedAd(adName, callback) ?: callback(null)
	}

	/**
	 * With no provider the callback gets false, unlike the null that the show methods pass.
	 */
	override fun subscribeOnRewardedAdLoad(adName: String, nextAdData: RewardedAdInitializationData?, callback: (Boolean?) -> Unit) =
		provider?.subscribeOnRewardedAdLoad(adName, nextAdData, callback)
			?: callback(false)

	override fun waitForAdClose(callback: () -> Unit) {
		provider?.waitForAdClose(callback) ?: callback()
	}

	override fun onPause() {
		provider?.onPause()
	}

	override fun onResume() {
		provider?.onResume()
	}

	private fun runOnMainThread(block: () -> Unit) { activity.runOnUiThread(block) }
}
