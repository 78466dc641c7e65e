/*
 * Checks that logged failures reach the backend's bulk log path as JSON batches, and that the log
 * queue caps its size. Each test starts the local backend and calls fail. It then polls the
 * recorded requests through waitFor, with lambdas that stay null until the wanted batch shows up.
 * The queue test reaches into LogSender by reflection to hold sending off while the queue fills.
 */
package com.melnovel.quizzclub

import backend.BackendServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melnovel.quizzclub.logs.LogSender
import com.melnovel.quizzclub.logs.fail
import com.melnovel.quizzclub.utils.DeviceIdProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class LogsTest {
    @Before
    fun startBackend() = BackendServer.start()

    /**
     * Parses the body of every request recorded on the bulk log path as a JSON object, in arrival
     * order, so tests can search all batches sent so far.
     */
    private fun batches() = BackendServer.received.filter { it.path == "/api2/FailureReport/BulkLog" }
        .map { JsonParser.parseString(it.body).asJsonObject }

    private fun errors(batch: JsonObject) = batch.getAsJsonArray("messages").map { it.asJsonObject.get("error").asString }

    @Test
    fun failuresAreSentInBatchesWithTheirDataAndTheDevice() {
        val app = AppDriver().start()
        for (i in 1..5) fail("Quiz", IllegalStateException("broken $i"), data = mapOf("question" to i), level = 5)
        // The five failures may be split across several requests, so the wait flattens every batch
        // and ends only once all of broken 1 to broken 5 appear.
        app.waitFor { batches().flatMap { errors(it) }.takeIf { sent -> (1..5).all { "broken $it" in sent } } }
        val batch = batches().first { "broken 1" in errors(it) }
        assertEquals("2.4.4", batch.get("version").asString)
        val device = batch.getAsJsonObject("device")
        assertEquals(DeviceIdProvider.deviceId, device.get("uuid").asString)
        // The first entry of that batch is broken 1. Level 5 arrives as the string "5", and data
        // merges the caller's map with the category and a client stack that starts with the
        // exception's toString.
        val line = batch.getAsJsonArray("messages")[0].asJsonObject
        assertEquals("5", line.get("level").asString)
        val data = line.getAsJsonObject("data")
        assertEquals(1, data.get("question").asInt)
        assertEquals("Quiz", data.get("category").asString)
        assertTrue(data.get("clientStack").asString.startsWith("java.lang.IllegalStateException: broken 1"))
    }

    @Test
    fun queueKeepsAHundredMessagesAndMarksTheOverflow() {
        // instance is a static field, hence get(null). isSending is held true while the 150
        // failures are logged, so they pile up in the queue. Clearing it and logging one more
        // failure lets a send happen.
        val sender = LogSender::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null)
        val sending = LogSender::class.java.getDeclaredField("isSending").apply { isAccessible = true }.get(sender) as AtomicBoolean
        sending.set(true)
        for (i in 1..150) fail("Quiz", message = "queued $i")
        sending.set(false)
        fail("Quiz", message = "last")
        val overflow = AppDriver().waitFor { batches().firstOrNull { "Log count exceeded 100" in errors(it) } }
        val queued = errors(overflow)
        // Of the 150 queued messages, the batch keeps exactly the first 100 and appends the
        // overflow marker. So messages 101 to 150, and the later "last", are not in it.
        assertEquals((1..100).map { "queued $it" } + "Log count exceeded 100", queued)
    }
}
