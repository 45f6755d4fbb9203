/*
 * Covers SIM registration for a signed-in device that has not registered yet, with two phone
 * subscriptions (ids 11 and 12 for slots 1 and 2). Responses are enqueued in call order, and the
 * verification codes sent as SMS are read back from each subscription's SmsManager shadow. The
 * flow runs from the Register button through code sending, resend, polling until every SIM is
 * active, and the handover to the dashboard with heartbeats scheduled.
 */
package com.melretec.byos

import android.telephony.SmsManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import com.melretec.byos.data.DevicePreferences
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AndroidJUnit4::class)
class SimRegistrationTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = MockWebServer()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        server.start()
        // No device id and not finalized, so the app opens on registration.
        signIn(server)
        installSims(1, 2)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun tearDown() {
        scenario.close()
        server.shutdown()
    }

    /**
     * Each subscription id has its own SmsManager, so slot 1's code appears under 11 and slot 2's
     * under 12.
     */
    private fun lastSms(subscriptionId: Int) =
        shadowOf(SmsManager.getSmsManagerForSubscriptionId(subscriptionId)).lastSentTextMessageParams

    private fun registerTwoPendingSims() {
        server.enqueue(json(deviceJson(status = "pending_verification", sims = listOf(
            simJson(1, 1, "pending", null, "111111"), simJson(2, 2, "pending", null, "222222"),
        )), 201))
        compose.onNodeWithText("Register").performClick()
        // Waiting for the second code means both pending SIMs are on screen.
        waitFor { compose.onAllNodesWithText("Code: 222222").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun registrationSendsEachCodeAndResendReplacesIt() {
        registerTwoPendingSims()
        val request = server.takeRequest()
        assertEquals("/api/byos/devices", request.path)
        assertTrue(request.body.readUtf8().contains("\"sim_slots\":[1,2]"))
        // The id 7 comes from the device in the 201 response.
        assertEquals(DevicePreferences(context).deviceId, 7)
        // Codes are texted to the service number given in each SIM entry.
        assertEquals("+15550100000", lastSms(11).destinationAddress)
        assertEquals("111111", lastSms(11).text)
        assertEquals("222222", lastSms(12).text)

        server.enqueue(json(simJson(1, 1, "pending", null, "999999")))
        compose.onAllNodesWithText("Retry")[0].performClick()
        waitFor { compose.onAllNodesWithText("Code: 999999").fetchSemanticsNodes().isNotEmpty() }
        // Retry on the first row reverifies SIM id 1; only the path prefix is checked, leaving the
        // country_hint value open.
        assertTrue(server.takeRequest().path!!.startsWith("/api/byos/devices/7/sim-cards/1/reverify?country_hint="))
        assertEquals("999999", lastSms(11).text)
    }

    @Test
    fun pollingToAllActiveCompletesRegistration() {
        registerTwoPendingSims()
        server.enqueue(json(deviceJson(sims = listOf(simJson(1, 1), simJson(2, 2)))))
        // Advances the main looper by 3 seconds so a delayed poll runs and receives the all-active
        // device.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        waitFor { compose.onAllNodesWithText("Your SIMs are ready.").fetchSemanticsNodes().isNotEmpty() }
        // The numbers come from simJson's default, "+1555000" followed by the SIM id.
        assertEquals(listOf("+15550001", "+15550002"), DevicePreferences(context).registeredSims.map { it.phoneNumber })

        compose.onNodeWithText("Continue").performClick()
        assertTrue(DevicePreferences(context).isFinalized)
        // Continue finalizes the device and schedules exactly one heartbeat under its unique name.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("heartbeat").get()
        assertEquals(1, work.size)
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Dashboard", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun apiErrorShowsItsMessage() {
        server.enqueue(problem(422, "Validation failed", "sim_slots are required."))
        compose.onNodeWithText("Register").performClick()
        // The message shown is the problem title and detail joined by a colon.
        waitFor { compose.onAllNodesWithText("Validation failed: sim_slots are required.").fetchSemanticsNodes().isNotEmpty() }
    }
}
