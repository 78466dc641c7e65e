/*
 * Exercises the bridge from page to native code: each test starts the app, posts call messages as
 * the page script would, and reads answers or pushed messages from the recorded scripts. It covers
 * device.get, the settings calls, sharing, rating, sending the push token to the backend and the
 * consent state, and After clears any consent failure a test set.
 */
package com.melnovel.quizzclub

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import backend.BackendServer
import com.google.android.ump.UserMessagingPlatform
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melnovel.quizzclub.cmp.AdmobCmpProvider
import com.melnovel.quizzclub.utils.DeviceIdProvider
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BridgeTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    private fun payload(app: AppDriver, uid: Int) = app.answer(uid).get("payload")

    @After
    fun resetStandIns() {
        UserMessagingPlatform.failure = null
    }

    @Test
    fun deviceGetAnswersVersionAndDeviceAndUnknownMethodsGetNoAnswer() {
        val app = AppDriver().startLoaded()
        val unknown = app.call("device", "set")
        // GET in capitals still answers, so method names match whatever their case.
        val uid = app.call("device", "GET")
        assertEquals(
            json("""{"version":"2.4.4","device":{"uuid":"${DeviceIdProvider.deviceId}","manufacturer":"${Build.MANUFACTURER}","model":"${Build.MODEL}","version":"${Build.VERSION.RELEASE}"}}"""),
            payload(app, uid),
        )
        // The unknown device.set is dropped, with neither an answer nor an error.
        assertTrue(app.messages.none { it.get("rsp")?.takeUnless { r -> r.isJsonNull }?.asInt == unknown })
    }

    @Test
    fun settingsAreKeptAcrossStartsChangesArePushedAndBadPayloadAnswersError() {
        val app = AppDriver().startLoaded()
        assertEquals(json("""{"music":true}"""), payload(app, app.call("settings", "get")))
        app.call("settings", "set", json("""{"music":false}"""))
        // Each set pushes settings.changed carrying the whole new settings.
        assertEquals(json("""{"music":false}"""), app.pushed("settings", "changed").single().get("payload"))

        // music must be a boolean; an object makes the answer's action error.
        val bad = app.call("settings", "set", json("""{"music":{"on":1}}"""))
        val error = app.answer(bad)
        assertEquals("error", error.get("action").asString)

        // A new start resets the singletons, yet music stays off, so settings are read back from
        // storage.
        val restarted = AppDriver().startLoaded()
        assertEquals(json("""{"music":false}"""), payload(restarted, restarted.call("settings", "get")))
    }

    @Test
    fun resetProgressReloadsPageWithIpZero() {
        val app = AppDriver().startLoaded()
        app.call("settings", "resetprogress")
        // ip=0 is placed before own in the reloaded URL.
        assertEquals("https://trivia-app.example/?ip=0&fmc=1&nfemail=1&qc_cav=20404&qc_di=${DeviceIdProvider.deviceId}", app.loadedUrl)
    }

    @Test
    fun shareOpensChooserWithTextAndSubjectAndAnswersSuccess() {
        val app = AppDriver().startLoaded()
        shadowOf(app.activity).clearNextStartedActivities()
        val uid = app.call("social", "share", json("""{"message":"I scored 9/10","subject":"Trivia"}"""))
        assertEquals(json("""{"success":true}"""), payload(app, uid))
        // The chooser wraps the share intent, so it is read from EXTRA_INTENT.
        val shared = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("text/plain", shared.type)
        assertEquals("I scored 9/10", shared.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Trivia", shared.getStringExtra(Intent.EXTRA_SUBJECT))

        app.call("social", "share", json("""{"message":"I scored 9/10","url":"https://trivia-app.example/r/7"}"""))
        val withUrl = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // With a url and no subject, the url replaces the message as the shared text.
        assertEquals("https://trivia-app.example/r/7", withUrl.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun rateOpensStoreAppOrWebListingWhenThereIsNoStoreApp() {
        val app = AppDriver().startLoaded()
        shadowOf(app.activity).clearNextStartedActivities()
        // checkActivities makes starting an intent that nothing resolves throw, so rate's fallback
        // shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val market = "market://details?id=${context.packageName}"
        val web = "https://play.google.com/store/apps/details?id=${context.packageName}"
        fun handles(uri: String, packageName: String) = shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
            ResolveInfo().apply { activityInfo = ActivityInfo().also { it.packageName = packageName; it.name = "$packageName.Main" } },
        )
        handles(web, "com.browser")
        app.call("apprate", "rate")
        // Only a browser handles the web listing, so rate falls back to it; once a store resolves
        // the market URI, rate opens that instead.
        assertEquals(web, shadowOf(app.activity).nextStartedActivity.dataString)

        handles(market, "com.store")
        app.call("apprate", "rate")
        assertEquals(market, shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun existingPushTokenIsSentOnce() {
        BackendServer.start()
        // The cookie set for the app host travels with the token request.
        android.webkit.CookieManager.getInstance().setCookie("https://trivia-app.example/", "session=abc")
        val app = AppDriver().startLoaded()
        app.call("firebase", "token")
        app.call("firebase", "token")
        val sent = app.received("/api2/Firebase/Token")
        assertTrue(""""AppVersion":20404""" in sent.body)
        assertEquals("session=abc", sent.cookie)
        // The pause leaves time for a late duplicate before counting: two token calls send one
        // request.
        Thread.sleep(500)
        assertEquals(1, BackendServer.received.count { it.path == "/api2/Firebase/Token" })
    }

    @Test
    fun consentStateIsReadFromTcfPreferencesAndChangesArePushed() {
        val app = AppDriver().startLoaded()
        val uid = app.call("cmp", "get")
        val state = payload(app, uid).asJsonObject
        assertEquals("Ready", state.get("status").asString)
        // Before any TCF values exist the state is Ready and the options form is required.
        assertEquals(true, state.get("manageOptionsRequired").asBoolean)

        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("IABTCF_TCString", "CP-tc-string")
            .putString("IABTCF_AddtlConsent", "2~89.70~dv.")
            .putString("IABTCF_PurposeConsents", "1111111111")
            .commit()
        app.call("cmp", "manageoptions")
        // Earlier changed pushes may hold the older state, so the first with the new tcString is
        // taken.
        val consent = app.waitFor {
            app.pushed("cmp", "changed").map { it.getAsJsonObject("payload").getAsJsonObject("consent") }
                .firstOrNull { it.get("tcString").asString == "CP-tc-string" }
        }
        // With the written TCF values adMode reads All and acString echoes the stored additional
        // consent.
        assertEquals("All", consent.get("adMode").asString)
        assertEquals("2~89.70~dv.", consent.get("acString").asString)
    }

    @Test
    fun consentFormsThatThrowAnswerFalseSoPageActionsGoOn() {
        BackendServer.start()
        val app = AppDriver().start()
        app.idle(3000)
        // The failure is set after start but before the page finishes, so the consent form reached
        // through that flow throws; waiting for the provider shows startup went on.
        UserMessagingPlatform.failure = IllegalStateException("form unavailable")
        app.finishPage()
        app.waitFor { app.adManager.provider }
        var shown: Boolean? = null
        // lifecycleScope runs on Main.immediate, so on this main thread the coroutine starts at
        // once and, if tryShowOptions does not suspend, sets shown before the assert.
        app.activity.lifecycleScope.launch { shown = AdmobCmpProvider.getInstance(app.activity).tryShowOptions() }
        assertEquals(false, shown)
    }
}
