package com.melretec.byos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melretec.byos.data.DevicePreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.OAuthConfig

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Clicks Sign in and hands the sign-in page's answer back to the activity, as the browser would. */
    private fun signInWith(resultCode: Int, redirect: String?) {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Sign in with Tandemlink").performClick()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(OAuthConfig.LOGIN_URL, started.intent.data.toString())
            shadowOf(activity).receiveResult(started.intent, resultCode, redirect?.let { Intent().setData(Uri.parse(it)) })
        }
        compose.waitForIdle()
    }

    @Test
    fun goodResultStoresSessionAndLeavesLogin() {
        signInWith(Activity.RESULT_OK, "byos://auth?token=abc123&base_url=http%3A%2F%2F127.0.0.1%3A9999")
        val preferences = DevicePreferences(context)
        assertEquals("abc123", preferences.apiToken)
        assertEquals("http://127.0.0.1:9999", preferences.baseUrl)
        compose.onNodeWithText("Register this phone").assertIsDisplayed()
    }

    @Test
    fun cancelledOrTokenlessResultShowsError() {
        signInWith(Activity.RESULT_CANCELED, null)
        compose.onNodeWithText("Sign-in was cancelled or failed. Please try again.").assertIsDisplayed()
        assertEquals("", DevicePreferences(context).apiToken)
    }

    @Test
    fun resultWithoutTokenShowsError() {
        signInWith(Activity.RESULT_OK, "byos://auth?error=denied")
        compose.onNodeWithText("Sign-in was cancelled or failed. Please try again.").assertIsDisplayed()
    }

    @Test
    fun storedSessionSkipsLogin() {
        DevicePreferences(context).apply { apiToken = "t"; baseUrl = "http://127.0.0.1:1" }
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Register this phone").assertIsDisplayed()
        compose.onNodeWithText("Sign in with Tandemlink").assertDoesNotExist()
    }
}
