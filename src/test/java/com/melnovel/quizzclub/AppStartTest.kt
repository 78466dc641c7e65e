package com.melnovel.quizzclub

import android.view.View
import com.melnovel.quizzclub.utils.DeviceIdProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppStartTest {
    @Test
    fun startShowsLoadingThenLoadsFirstPageWhenNoDeferredLinkAnswers() {
        val app = AppDriver().start()
        val splash = app.activity.findViewById<View>(R.id.splashScreen)
        assertEquals(View.VISIBLE, splash.visibility)
        assertEquals("Loading…", app.activity.findViewById<android.widget.TextView>(R.id.splashScreenMessage).text.toString())
        app.idle(3000)
        assertEquals(
            "https://trivia-app.example/?fmc=1&nfemail=1&qc_cav=20404&qc_di=${DeviceIdProvider.deviceId}",
            app.loadedUrl,
        )
    }
}
