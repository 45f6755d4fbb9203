package com.melretec.byos

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.melretec.byos.data.DevicePreferences
import com.melretec.byos.data.DevicePreferences.RegisteredSim
import com.melretec.byos.ui.screens.dashboard.DashboardUiState
import com.melretec.byos.ui.screens.dashboard.DashboardViewModel
import com.melretec.byos.worker.HeartbeatWorker
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.syncSims
import unnamed.syncConfig

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AndroidJUnit4::class)
class DashboardTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = MockWebServer()
    private val twoSims = deviceJson(sims = listOf(simJson(1, 1), simJson(2, 2)))

    @Before
    fun setUp() {
        server.start()
        installSims(1, 2)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun routes(vararg pairs: Pair<String, okhttp3.mockwebserver.MockResponse>) =
        Routes(mapOf(*pairs)).also { server.dispatcher = it }

    @Test
    fun registeredDeviceShowsItsSimRowsAndConnected() {
        signIn(server, deviceId = 7, finalized = true)
        routes("GET /api/byos/devices/7" to json(twoSims), "GET /api/byos/devices/7/config" to json(configJson()))
        ActivityScenario.launch(MainActivity::class.java)
        waitFor { compose.onAllNodesWithText("+15550002").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("+15550001").assertExists()
        compose.onNodeWithText("Connected").assertExists()
    }

    @Test
    fun deletedDeviceClearsStorageCancelsHeartbeatAndReturnsToRegistration() {
        signIn(server, deviceId = 7, finalized = true)
        routes("GET /api/byos/devices/7" to problem(404, "Not Found", "Device 7 does not exist.", "device-not-found"))
        HeartbeatWorker.scheduleNext(context, 7, 600)
        ActivityScenario.launch(MainActivity::class.java)
        waitFor { DevicePreferences(context).getDeviceId() == null }
        assertEquals("", DevicePreferences(context).apiToken)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("heartbeat").get().single()
        waitFor { WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state == WorkInfo.State.CANCELLED }
        compose.mainClock.advanceTimeBy(2_500)
        waitFor { compose.onAllNodesWithText("Register this phone").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun missingDeviceIdIsRecoveredByAndroidId() {
        signIn(server)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "aid-9")
        routes(
            "GET /api/byos/devices" to json("[${deviceJson(id = 8).replace("\"aid\"", "\"other\"")},${deviceJson(id = 9).replace("\"aid\"", "\"aid-9\"")}]"),
            "GET /api/byos/devices/9" to json(deviceJson(id = 9)),
        )
        val viewModel = DashboardViewModel(context as Application)
        runBlocking { viewModel.refreshData {} }
        assertEquals(9, DevicePreferences(context).getDeviceId())
        assertEquals("Phone", (viewModel.uiState.value as DashboardUiState.Success).deviceName)
    }

    @Test
    fun unreadableSubscriptionsDeactivateNoSim() {
        signIn(server, deviceId = 7, finalized = true).registeredSims = listOf(RegisteredSim("+15550001", 1, 1))
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setReadPhoneStatePermission(false)
        val calls = routes().calls
        runBlocking { DashboardViewModel(context as Application).syncSims() }
        assertNull(calls["DELETE /api/byos/devices/7/sim-cards/1"])
        assertTrue(DevicePreferences(context).registeredSims.single().isActive)
    }

    @Test
    fun offlineRefreshKeepsShownData() {
        signIn(server, deviceId = 7, finalized = true)
        val calls = routes("GET /api/byos/devices/7" to json(twoSims)).calls
        val viewModel = DashboardViewModel(context as Application)
        runBlocking { viewModel.refreshData {} }
        val shown = viewModel.uiState.value as DashboardUiState.Success
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        runBlocking { viewModel.refreshData {} }
        assertEquals(shown, viewModel.uiState.value)
        assertEquals(1, calls["GET /api/byos/devices/7"])
    }

    @Test
    fun configIsFetchedOnceThenServedFromCache() {
        signIn(server, deviceId = 7, finalized = true)
        val calls = routes("GET /api/byos/devices/7/config" to json(configJson(refreshSeconds = 3600))).calls
        val viewModel = DashboardViewModel(context as Application)
        runBlocking {
            viewModel.syncConfig()
            viewModel.syncConfig()
        }
        assertEquals(1, calls["GET /api/byos/devices/7/config"])
        assertNotNull(DevicePreferences(context).loadConfig())
        assertNull(calls["GET /api/byos/devices/7"])
    }
}
