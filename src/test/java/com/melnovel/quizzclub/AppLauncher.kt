package com.melnovel.quizzclub

import backend.BackendServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The README's start command: launches MainActivity from the launcher intent under Robolectric,
 * with the backend stand-in up, and prints what the WebView was asked to load and the bridge's
 * answer to one device.get. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppLauncher {
    @Test
    fun launch() {
        BackendServer.start()
        val app = AppDriver().start()
        app.idle(3000)
        println("WebView loads: ${app.loadedUrl}")
        app.finishPage()
        val uid = app.call("device", "get")
        println("device.get answers: ${app.answer(uid)}")
    }
}
