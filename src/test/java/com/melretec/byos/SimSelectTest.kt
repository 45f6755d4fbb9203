/*
 * Tests the Select SIM screen for finalized device 7 on a phone with subscriptions in slots 1 and
 * 2, where the server reports only slot 1 as registered. Each UI test launches MainActivity on the
 * dashboard, waits until the device load has reached DevicePreferences and then opens the screen,
 * while Routes answers per method and path. The tests cover adding the free slot, removing the
 * registered one, error text, and the view model's first state on its own.
 */
package com.melretec.byos

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melretec.byos.data.DevicePreferences
import com.melretec.byos.ui.screens.simselect.SimManagementViewModel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AndroidJUnit4::class)
class SimSelectTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        installSims(1, 2)
        // Granted before any screen reads phone state.
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        signIn(server, deviceId = 7, finalized = true)
    }

    @After
    fun tearDown() = server.shutdown()

    /** Dashboard (device with the SIM in slot 1) -> Select SIM. */
    private fun openSelectSim(vararg extra: Pair<String, MockResponse>): Routes {
        val routes = Routes(mapOf("GET /api/byos/devices/7" to json(deviceJson(sims = listOf(simJson(1, 1)))), *extra))
        server.dispatcher = routes
        ActivityScenario.launch(MainActivity::class.java)
        waitFor { compose.onAllNodesWithText("Select SIM").fetchSemanticsNodes().isNotEmpty() }
        // Both the button and the stored SIMs are awaited, so navigation happens only after the
        // device load has been saved.
        waitFor { DevicePreferences(context).registeredSims.isNotEmpty() }
        compose.onNodeWithText("Select SIM").performScrollTo().performClick()
        waitFor { compose.onAllNodesWithText("Registered SIMs").fetchSemanticsNodes().isNotEmpty() }
        return routes
    }

    @Test
    fun addingASimShowsItsVerificationCode() {
        openSelectSim("POST /api/byos/devices/7/sim-cards" to json(simJson(5, 2, "pending", null, "444444"), 201))
        // Slot 2 is listed by its carrier name because only slot 1 is registered.
        compose.onNodeWithText("Carrier 2").assertExists()
        compose.onNodeWithText("Add").performClick()
        waitFor { compose.onAllNodesWithText("Code: 444444").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Text the code to +15550100000").assertExists()
        // The pending SIM from the POST is stored next to the existing one.
        assertEquals(listOf(1, 2), DevicePreferences(context).registeredSims.map { it.simSlot })
    }

    @Test
    fun removingASimMarksItInactiveAndReloads() {
        val routes = openSelectSim("DELETE /api/byos/devices/7/sim-cards/1" to MockResponse().setResponseCode(204))
        compose.onNodeWithText("Remove").performClick()
        // Routes counts the DELETE by method and path, so exactly one call is awaited.
        waitFor { routes.calls["DELETE /api/byos/devices/7/sim-cards/1"] == 1 }
        // The SIM stays stored but is marked inactive rather than dropped.
        waitFor { !DevicePreferences(context).registeredSims.single().isActive }
        waitFor { compose.onAllNodesWithText("Slot 1 — inactive").fetchSemanticsNodes().isNotEmpty() }
        // Once inactive, the SIM offers no Remove action.
        assertFalse(compose.onAllNodesWithText("Remove").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun loadedStateIsNotBusy() {
        // Built directly with no screen launched, so its state comes only from storage and the
        // installed subscriptions.
        val state = SimManagementViewModel(context as Application).uiState.value
        assertEquals(listOf(1, 2), state.availableSubscriptions.map { it.simSlot })
        assertFalse(state.isSubmitting)
    }

    @Test
    fun serverErrorShowsTheFormattedMessage() {
        openSelectSim("POST /api/byos/devices/7/sim-cards" to problem(409, "Conflict", "Slot 2 already has a SIM."))
        compose.onNodeWithText("Add").performClick()
        // Server errors appear as the title, a colon and the detail.
        waitFor { compose.onAllNodesWithText("Conflict: Slot 2 already has a SIM.").fetchSemanticsNodes().isNotEmpty() }
    }
}
