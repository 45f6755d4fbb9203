/*
 * Launches MainActivity on a fresh Robolectric device with no sign-in performed and checks that
 * the first screen shown is the login screen, found by its sign-in button text.
 */
package com.melretec.byos

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAtLoginWithEmptyStorage() {
        compose.onNodeWithText("Sign in with Tandemlink").assertIsDisplayed()
    }
}
