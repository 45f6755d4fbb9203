/*
 * Exercises the background side of the app against a MockWebServer: the heartbeat worker run
 * directly, the foreground relay service built through Robolectric, and an SMS broadcast passing
 * through the receiver into a queued submit worker. Each test starts as finalized device 7 with
 * one phone subscription, one stored registered SIM and analytics consent on, so paths and bodies
 * are predictable. Responses are enqueued in the order the code under test will ask for them.
 */
package com.melretec.byos

import android.content.Intent
import android.provider.Telephony
import android.telephony.SubscriptionManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import androidx.core.content.edit
import com.melretec.byos.data.DevicePreferences.RegisteredSim
import com.melretec.byos.receiver.SmsReceiver
import com.melretec.byos.service.RelayService
import com.melretec.byos.worker.HeartbeatWorker
import com.melretec.byos.worker.SmsSubmitWorker
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.util.concurrent.TimeUnit

/** Heartbeats (worker and relay service) and the SMS relay (receiver and submit worker). */
@RunWith(AndroidJUnit4::class)
class RelayTest {
    private val server = MockWebServer()
    /**
     * The server's 120-second interval is what the worker must use as the delay of the next queued
     * heartbeat.
     */
    private val heartbeatOk = json("""{"success":true,"next_heartbeat_in":120,"server_time":"2026-01-01T00:00:00Z"}""")

    @Before
    fun setUp() {
        server.start()
        // The test WorkManager must exist before any worker enqueues follow-up work or a test
        // queries unique work.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        installSims(1)
        signIn(server, deviceId = 7, finalized = true).apply {
            registeredSims = listOf(RegisteredSim("+15550001", 1, 1))
            prefs.edit { putBoolean("analytics_consent", true) }
        }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun heartbeatWork() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("heartbeat").get()

    /**
     * Calls doWork directly, so WorkManager constraints and scheduling are bypassed; only work the
     * worker enqueues itself reaches the test WorkManager.
     */
    private fun runHeartbeat(): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<HeartbeatWorker>(context).setInputData(workDataOf("deviceId" to 7)).build().doWork()
    }

    @Test
    fun heartbeatWorkerPostsStoredSimsAndSchedulesTheServersInterval() {
        server.enqueue(heartbeatOk)
        assertEquals(ListenableWorker.Result.success(), runHeartbeat())
        val request = server.takeRequest()
        assertEquals("/api/byos/devices/7/heartbeat", request.path)
        assertEquals("Bearer test-token", request.getHeader("Authorization"))
        val body = request.body.readUtf8()
        // Only the start of the SIM entry is matched, so the reported signal strength value is not
        // asserted.
        assertTrue(body, body.contains("\"sim_cards\":[{\"phone_number\":\"+15550001\",\"signal_strength\":"))
        assertTrue(body, body.contains("\"analytics_consent\":true"))
        val next = heartbeatWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, next.state)
        // The 120 seconds from the response become 120000 ms of initial delay.
        assertEquals(TimeUnit.SECONDS.toMillis(120), next.initialDelayMillis)
    }

    @Test
    fun heartbeatWorkerStopsOn403AndRetriesOtherErrors() {
        server.enqueue(problem(403, "Forbidden", "This device is disabled."))
        assertEquals(ListenableWorker.Result.failure(), runHeartbeat())
        server.enqueue(problem(401, "Unauthorized", "Token expired."))
        assertEquals(ListenableWorker.Result.retry(), runHeartbeat())
        // Neither the 403 stop nor the 401 retry queues a next heartbeat under the unique name.
        assertTrue(heartbeatWork().isEmpty())
    }

    @Test
    fun relayServiceShowsItsNotificationAndSendsAHeartbeat() {
        server.enqueue(heartbeatOk)
        val service = Robolectric.buildService(RelayService::class.java).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The heartbeat goes out on another thread after create, hence the timed wait.
        assertEquals("/api/byos/devices/7/heartbeat", server.takeRequest(10, TimeUnit.SECONDS)?.path)
        service.onDestroy()
    }

    @Test
    fun relayServiceTakesNoWakeLockAfterDestroy() {
        // A 1-second interval makes the service send a second heartbeat soon; that second answer
        // is held back 3 seconds so it arrives only after onDestroy.
        server.enqueue(json("""{"success":true,"next_heartbeat_in":1,"server_time":"2026-01-01T00:00:00Z"}"""))
        server.enqueue(heartbeatOk.setHeadersDelay(3, TimeUnit.SECONDS))
        val service = Robolectric.buildService(RelayService::class.java).create().get()
        server.takeRequest(10, TimeUnit.SECONDS)
        // The latest wake lock at this point is released by hand, so a lock found held at the end
        // must have been acquired later.
        ShadowPowerManager.getLatestWakeLock().release()
        server.takeRequest(10, TimeUnit.SECONDS)
        service.onDestroy()
        // Gives the delayed answer time to arrive after the service is destroyed.
        Thread.sleep(3_000)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    private fun runSubmit(vararg data: Pair<String, Any?>): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<SmsSubmitWorker>(context).setInputData(workDataOf(*data)).build().doWork()
    }

    /** A GSM SMS-DELIVER PDU from an international number (even digit count), 7-bit text. */
    private fun deliverPdu(digits: String, text: String): ByteArray {
        // Digits are packed two per byte with the nibbles swapped, so "15557777" gives 0x51 0x55
        // 0x77 0x77; an odd digit count leaves a one-character chunk and it[1] throws.
        val address = digits.chunked(2).map { ((it[1] - '0') shl 4 or (it[0] - '0')).toByte() }
        val packed = mutableListOf<Byte>()
        var bits = 0
        var buffer = 0
        text.forEach { c ->
            buffer = buffer or (c.code shl bits)
            bits += 7
            while (bits >= 8) { packed += (buffer and 0xFF).toByte(); buffer = buffer ushr 8; bits -= 8 }
        }
        // Leftover bits form a last byte: "Hello relay" is 77 bits, so 9 full bytes plus one.
        if (bits > 0) packed += buffer.toByte()
        val header = byteArrayOf(0x00, 0x04, digits.length.toByte(), 0x91.toByte())
        val timestamp = byteArrayOf(0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00)
        // The length byte counts characters (11 for "Hello relay"), not the 10 packed bytes.
        return header + address + byteArrayOf(0x00, 0x00) + timestamp + text.length.toByte() + packed
    }

    @Test
    fun incomingSmsIsEnqueuedAndSubmitted() {
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu("15557777", "Hello relay"))).putExtra("format", "3gpp")
            .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, 11)
        SmsReceiver().onReceive(context, intent)
        val work = WorkManager.getInstance(context).getWorkInfosByTag(SmsSubmitWorker::class.java.name).get().single()
        server.enqueue(json("""{"message":"accepted","message_id":"m"}""", 202))
        // The enqueued submit waits on its constraints until the test driver declares them met; it
        // then runs on a WorkManager thread, hence waitFor.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        waitFor { server.requestCount == 1 }
        val input = server.takeRequest().body.readUtf8()
        assertTrue(input, input.contains("\"from\":\"+15557777\""))
        assertTrue(input, input.contains("\"body\":\"Hello relay\""))
        assertTrue(input, input.contains("\"sim_slot\":1"))
    }

    @Test
    fun submitFailsOn403AndOnMissingBodyWithoutRequest() {
        server.enqueue(problem(403, "Forbidden", "This device is disabled."))
        assertEquals(ListenableWorker.Result.failure(), runSubmit("from" to "+1", "body" to "x", "messageId" to "m1"))
        // Without a body the worker fails before sending anything, which the request count of 1
        // confirms.
        assertEquals(ListenableWorker.Result.failure(), runSubmit("from" to "+1", "messageId" to "m2"))
        assertEquals(1, server.requestCount)
    }
}
