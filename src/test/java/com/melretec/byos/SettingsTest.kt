/*
 * Drives the settings screen of signed-in, finalized device 7 end to end: rename, analytics
 * consent and logout. The server answers through a Routes table that always holds the device GET,
 * with each test adding the routes it needs; anything unrouted gets 500. Results are checked both
 * on screen and in DevicePreferences.
 */
package com.melretec.byos

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.core.content.edit
import com.melretec.byos.data.DevicePreferences
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        installSims(1)
        // Consent starts true so that switching it off is observable.
        signIn(server, deviceId = 7, finalized = true).prefs.edit { putBoolean("analytics_consent", true) }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun openSettings(vararg extra: Pair<String, MockResponse>): Routes {
        val routes = Routes(mapOf("GET /api/byos/devices/7" to json(deviceJson(sims = listOf(simJson(1, 1)))), *extra))
        server.dispatcher = routes
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Settings").performClick()
        // Settings counts as open once its privacy section has rendered.
        waitFor { compose.onAllNodesWithText("Privacy & Analytics").fetchSemanticsNodes().isNotEmpty() }
        return routes
    }

    @Test
    fun renameSendsTheNameAndShowsIt() {
        openSettings("PUT /api/byos/devices/7" to json(deviceJson(name = "Relay A")))
        compose.onNodeWithText("New name").performTextReplacement("Relay A")
        compose.onNodeWithText("Save name").performClick()
        // More than one match means the new name shows somewhere besides the text field it was
        // typed into.
        waitFor { compose.onAllNodesWithText("Relay A").fetchSemanticsNodes().size > 1 }
        // takeRequest blocks and returns requests in arrival order, so earlier GETs are skipped
        // until the PUT turns up.
        val put = generateSequence { server.takeRequest() }.first { it.method == "PUT" }
        assertEquals("{\"device_name\":\"Relay A\"}", put.body.readUtf8())
        assertEquals("Relay A", DevicePreferences(context).deviceName)
    }

    @Test
    fun turningConsentOffStoresFalse() {
        openSettings()
        // onNode requires exactly one toggleable node, the consent switch, which is scrolled into
        // view before the click.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitFor { !DevicePreferences(context).analyticsConsent }
        // Reads with a true default, so only a stored false passes.
        assertFalse(DevicePreferences(context).prefs.getBoolean("analytics_consent", true))
    }

    @Test
    fun logoutClearsStorageAndReturnsToLogin() {
        openSettings()
        compose.onNodeWithText("Log out").performScrollTo().performClick()
        // The dialog's confirm button carries the same text as the settings button, so it is
        // picked by having a dialog ancestor.
        compose.onNode(hasText("Log out") and hasAnyAncestor(isDialog())).performClick()
        waitFor { compose.onAllNodesWithText("Sign in with Tandemlink").fetchSemanticsNodes().isNotEmpty() }
        // Logout must leave no stored preference at all.
        assertTrue(DevicePreferences(context).prefs.all.isEmpty())
    }
}
