/*
 * Unit checks for rules that need no running page. They cover how stored consent strings turn into
 * an ad mode and a per-vendor consent, and which urls count as the app's own. They also cover how
 * ActionChannel buffers traffic between native code and the page. Consent is built from freshly
 * written shared preferences, and urls are fed to isLocalUrl one by one. The channel is driven
 * against a fake web view that only records the scripts it is given.
 */
package com.melnovel.quizzclub

import android.content.Context
import com.melnovel.quizzclub.channel.ActionChannel
import com.melnovel.quizzclub.cmp.CmpAdMode
import com.melnovel.quizzclub.cmp.CmpConsent
import com.melnovel.quizzclub.cmp.CmpVendor
import com.melnovel.quizzclub.cmp.CmpVendorConsentType
import com.melnovel.quizzclub.utils.isLocalUrl
import com.melnovel.quizzclub.webview.IWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun consent(purposes: String, ac: String = ""): CmpConsent {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("tcf", Context.MODE_PRIVATE)
        // Clears the file first so no key from an earlier call leaks in. Commits synchronously so
        // CmpConsent reads the new values.
        preferences.edit().clear()
            .putString("IABTCF_TCString", "CP-tc")
            .putString("IABTCF_AddtlConsent", ac)
            .putString("IABTCF_PurposeConsents", purposes)
            .commit()
        return CmpConsent(preferences)
    }

    @Test
    fun consentAdModeComesFromPurposesAndFacebookFromTheAdditionalConsentString() {
        // The expected modes hinge on single positions. Clearing the first digit turns
        // NonPersonalized into Limited, and clearing the seventh digit of all ones gives None.
        assertEquals(CmpAdMode.All, consent("1111111111").adMode)
        assertEquals(CmpAdMode.NonPersonalized, consent("1100001011").adMode)
        assertEquals(CmpAdMode.Limited, consent("0100001011").adMode)
        assertEquals(CmpAdMode.None, consent("1111110111").adMode)
        assertEquals("CP-tc", consent("1111111111").tcString)

        // For Facebook, the same vendor id gives Full when listed before ~dv. and Limited when
        // listed after dv. It gives None when absent, or when every purpose is refused. Adjust
        // yields Unknown from this string.
        assertEquals(CmpVendorConsentType.Full, consent("1111111111", "2~70.89.91~dv.5").getVendorConsent(CmpVendor.Facebook))
        assertEquals(CmpVendorConsentType.Limited, consent("1111111111", "2~70~dv.5.89").getVendorConsent(CmpVendor.Facebook))
        assertEquals(CmpVendorConsentType.None, consent("1111111111", "2~70~dv.5").getVendorConsent(CmpVendor.Facebook))
        assertEquals(CmpVendorConsentType.None, consent("0000000000", "2~89~dv.").getVendorConsent(CmpVendor.Facebook))
        assertEquals(CmpVendorConsentType.Unknown, consent("1111111111", "2~89~dv.").getVendorConsent(CmpVendor.Adjust))
    }

    @Test
    fun localUrlsAreTheAppsHostsTheirSubdomainsAndRelativePaths() {
        listOf(
            "https://trivia-app.example/quiz?x=1", "http://trivia-app.example/", "https://m.trivia-app.example/a",
            "https://cdn.eu.trivia-alt.example/img.png", "/relative/path",
        ).forEach { assertTrue(it, isLocalUrl(it)) }
        // Not local: a host that only ends in or starts with the app's name, a non-http scheme, or
        // a host with no scheme.
        listOf(
            "https://trivia-app.example.evil.example/", "https://eviltrivia-app.example/", "https://news.example/",
            "ftp://trivia-app.example/", "trivia-app.example/",
        ).forEach { assertFalse(it, isLocalUrl(it)) }
    }

    @Test
    fun channelBuffersBothWaysUntilAttachedAndDropsBuffersOnDetach() {
        val scripts = mutableListOf<String>()
        val channel = ActionChannel(object : IWebView {
            override fun evaluateJavascript(js: String) {
                scripts += js
            }
        })
        val received = mutableListOf<Int>()
        val quiz = channel.takeEvery({ it.context == "quiz" }) { received += it.uid }
        channel.take({ it.context == "broken" }) { throw IllegalStateException("handler failed") }

        // Before attach, both directions buffer: the native push produces no script, and the
        // page's call reaches no handler.
        channel.push("changed", "quiz", mapOf("score" to 1))
        channel.put("""{"action":"call","context":"quiz","uid":1}""")
        assertTrue(scripts.isEmpty() && received.isEmpty())
        channel.attach()
        // Attach flushes both buffers. The push is sent as a CordovaMessageReceived call with uid
        // 0, and the buffered call reaches the takeEvery handler.
        assertEquals(listOf("""CordovaMessageReceived({"payload":{"score":1},"uid":0,"action":"changed","context":"quiz"});"""), scripts)
        assertEquals(listOf(1), received)

        // A handler that throws does not stop delivery of later messages.
        channel.put("""{"action":"call","context":"broken","uid":2}""")
        channel.put("""{"action":"call","context":"quiz","uid":3}""")
        assertEquals(listOf(1, 3), received)

        // Traffic sent while detached is dropped, not kept. After a second detach and a new
        // attach, no script or call from that time comes through.
        channel.detach()
        channel.push("changed", "quiz", null)
        channel.put("""{"action":"call","context":"quiz","uid":4}""")
        channel.detach()
        channel.attach()
        assertEquals(1, scripts.size)
        assertEquals(listOf(1, 3), received)

        // Unsubscribing removes the takeEvery handler for good.
        quiz.unsubscribe()
        channel.put("""{"action":"call","context":"quiz","uid":5}""")
        assertEquals(listOf(1, 3), received)
    }
}
