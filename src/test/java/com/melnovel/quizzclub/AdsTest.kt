/*
 * Starts the app with the backend running and checks its ads end to end: which provider the
 * backend's ad configuration picks, how AdMob's content rating and muting are set, how shows
 * queue, pause music and return rewards, and how failed loads are retried and reported. Answers
 * and pushes are read from the scripts the recorded WebView evaluated, and After restores the
 * configuration and the load error so each test starts from the defaults.
 */
package com.melnovel.quizzclub

import backend.BackendServer
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ironsource.mediationsdk.IronSource
import com.melnovel.quizzclub.ads.adMob.AdMobAdProvider
import com.melnovel.quizzclub.ads.ironSource.IronSourceAdProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AdsTest {
    /**
     * JUnit makes a new instance per test; with After's restore this holds the default
     * configuration text.
     */
    private val defaultConfiguration = BackendServer.adConfiguration

    @Before
    fun startBackend() = BackendServer.start()

    @After
    fun resetStandIns() {
        BackendServer.adConfiguration = defaultConfiguration
        MobileAds.loadErrorCode = null
    }

    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    private fun configure(change: JsonObject.() -> Unit) {
        // Each call edits a fresh parse of the default, so changes never pile up across calls.
        BackendServer.adConfiguration = json(defaultConfiguration).apply(change).toString()
    }

    /** Starts the app and waits until the backend's configuration has set ads up. */
    private fun startWithAds(): AppDriver {
        val app = AppDriver().startLoaded()
        // takeIf turns false into null, so waitFor keeps idling until ads are initialized.
        app.waitFor { app.adManager.initialized.takeIf { it } }
        app.idle(100)
        return app
    }

    private fun payload(app: AppDriver, uid: Int) = app.answer(uid).get("payload")

    @Test
    fun adMobIsConfiguredFromBackendWithContentRatingAndMutedWhileMusicIsOff() {
        val app = startWithAds()
        assertTrue(app.adManager.provider is AdMobAdProvider)
        val configuration = MobileAds.getRequestConfiguration()
        assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_MA, configuration.maxAdContentRating)
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE, configuration.tagForChildDirectedTreatment)
        // Music starts on, so ads are unmuted; turning it off through settings.set mutes them.
        assertFalse(MobileAds.isAppMuted)
        app.call("settings", "set", json("""{"music":false}"""))
        assertTrue(MobileAds.isAppMuted)
    }

    @Test
    fun adMobContentRatingFollowsAgeThresholds() {
        // The method is private on the companion, so it is reached by reflection and given ages.
        val rating = AdMobAdProvider.Companion::class.java.getDeclaredMethod("calculateMaxContentRating", Int::class.java).apply { isAccessible = true }
        val ratings = listOf(-1, 6, 7, 11, 12, 15, 16, 99).map { rating.invoke(AdMobAdProvider.Companion, it) }
        // The pairs fix the boundaries: 6 is G, 7 PG, 11 PG, 12 T, 15 T, 16 MA, with -1 and 99 at
        // the ends.
        assertEquals(listOf("G", "G", "PG", "PG", "T", "T", "MA", "MA"), ratings)
    }

    @Test
    fun adsShowThroughAdMobOneAtATimePausingMusicAndWaitForCloseWaits() {
        val app = startWithAds()
        val player = app.musicPlayer!!
        assertTrue(player.isPlaying)
        // A known ad name answers true whatever its case, and its nextAdData customData is kept
        // for the reward; a missing or unknown name answers false.
        assertEquals(true, payload(app, app.call("Ads", "checkRewarded", json("""{"adName":"Coins","nextAdData":{"customData":"-level7"}}"""))).asBoolean)
        assertEquals(false, payload(app, app.call("Ads", "checkRewarded", json("""{"nextAdData":{}}"""))).asBoolean)
        assertEquals(false, payload(app, app.call("Ads", "checkRewarded", json("""{"adName":"lives"}"""))).asBoolean)

        // Sent without idling so all three queue: the interstitial shows, the rewarded asked
        // meanwhile answers null, and waitForAdClose stays unanswered while an ad is open.
        val interstitial = app.call("Ads", "interstitial", idle = false)
        val second = app.call("Ads", "rewarded", json("""{"adName":"coins"}"""), idle = false)
        val wait = app.call("Ads", "waitForAdClose", idle = false)
        app.idle()
        assertEquals(true, payload(app, interstitial).asBoolean)
        assertEquals(true, app.pushed("Ads", "interstitialadshown").single().get("payload").asBoolean)
        assertTrue(payload(app, second) == null || payload(app, second) is JsonNull)
        assertTrue(app.messages.none { it.get("rsp")?.takeUnless { r -> r.isJsonNull }?.asInt == wait })
        assertFalse(player.isPlaying)
        // Music was paused while the ad was open; a second of looper time lets the ad close, then
        // the wait answers and music resumes.
        app.idle(1000)
        app.answer(wait)
        assertTrue(player.isPlaying)

        val rewarded = app.call("Ads", "rewarded", json("""{"adName":"coins"}"""))
        app.idle(1000)
        val reward = payload(app, rewarded).asJsonObject.getAsJsonObject("reward")
        assertEquals("coins", reward.get("type").asString)
        assertEquals(1, reward.get("amount").asInt)
        // The reward's customData ends with the value given earlier in checkRewarded's nextAdData.
        assertTrue(reward.get("customData").asString.endsWith("-level7"))
        assertEquals(reward, app.pushed("Ads", "rewardedadshown").last().getAsJsonObject("payload").getAsJsonObject("reward"))
        val unknown = app.call("Ads", "rewarded", json("""{"adName":"lives"}"""))
        assertTrue(payload(app, unknown) == null || payload(app, unknown) is JsonNull)
    }

    @Test
    fun failedLoadsAreRetriedUpToTheLimitThenLoggedAndRestartedByTheNextShow() {
        // Every load now fails with code 3; the failure reaches the backend's bulk log, and a
        // report with attempt 3 shows loading stopped at the retry limit.
        MobileAds.loadErrorCode = 3
        val app = startWithAds()
        app.idle(2000)
        app.received("/api2/FailureReport/BulkLog", "Failed to load an ad")
        assertTrue(""""attempt":3""" in app.received("/api2/FailureReport/BulkLog", "Failed to load an ad").body)

        MobileAds.loadErrorCode = null
        // With nothing loaded the first show answers null but restarts loading, so 100 ms later
        // the next show succeeds.
        assertTrue(payload(app, app.call("Ads", "interstitial")).let { it == null || it is JsonNull })
        app.idle(100)
        assertEquals(true, payload(app, app.call("Ads", "interstitial")).asBoolean)

        // A caller that retries from its failure callback gets the retried load's answer.
        MobileAds.loadErrorCode = 3
        var retried: Boolean? = null
        // first is the failed load's outcome; clearing the error before subscribing again lets the
        // nested load succeed and set retried.
        app.adManager.subscribeOnRewardedAdLoad("coins", null) { first ->
            MobileAds.loadErrorCode = null
            if (first == false) app.adManager.subscribeOnRewardedAdLoad("coins", null) { retried = it }
        }
        assertEquals(true, app.waitFor { retried })
    }

    @Test
    fun ironSourceIsConfiguredWhenBackendNamesItAndShowsAds() {
        configure { addProperty("platform", "IronSource"); addProperty("age", 15) }
        val app = startWithAds()
        assertTrue(app.adManager.provider is IronSourceAdProvider)
        // Age 15 sets the age-restricted metadata flag to true and the segment's age to 15.
        assertEquals("true", IronSource.metaData["AppLovin_AgeRestrictedUser"])
        assertEquals(15, IronSource.segment!!.age)

        assertEquals(true, payload(app, app.call("Ads", "checkRewarded", json("""{"adName":"hint"}"""))).asBoolean)
        val rewarded = app.call("Ads", "rewarded", json("""{"adName":"hint"}"""))
        app.idle(1000)
        assertEquals("coins", payload(app, rewarded).asJsonObject.getAsJsonObject("reward").get("type").asString)
        val interstitial = app.call("Ads", "interstitial")
        assertEquals(true, payload(app, interstitial).asBoolean)

        configure { addProperty("platform", "IronSource"); addProperty("age", 16) }
        startWithAds()
        // At 16 the flag reads false, so the restriction ends there.
        assertEquals("false", IronSource.metaData["AppLovin_AgeRestrictedUser"])
    }
}
