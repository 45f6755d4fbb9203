package com.melretec.byos

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts the app as a user would here (README): Robolectric is the host, and this class does only
 * the host's part. It opens MainActivity, plays the browser for the sign-in page of the backend
 * stand-in (stubs/server.js must be running at OAuthConfig.SERVER_URL), hands the redirect back,
 * and saves the screen the app then shows as target/app-start.png. Run: mvn -B test -Dtest=AppLauncher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AndroidJUnit4::class)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        installSims(1)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Sign in with Tandemlink").performClick()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            val page = URL(started.intent.data.toString()).openConnection() as HttpURLConnection
            page.instanceFollowRedirects = false
            val redirect = page.getHeaderField("Location")
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(redirect)))
        }
        waitFor { compose.onAllNodesWithText("Register this phone").fetchSemanticsNodes().isNotEmpty() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("App started against ${unnamed.OAuthConfig.SERVER_URL}; screen saved to target/app-start.png")
    }
}
