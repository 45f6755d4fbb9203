/*
 * Runs the sign-in screen. It asks AuthClient whether a session already exists and turns the
 * result of the sign-in activity into a LoginUiState, which the screen reads through a read-only
 * flow.
 */
package com.melretec.byos.ui.screens.login

import android.annotation.SuppressLint
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import unnamed.AuthClient
import unnamed.UnauthorizedHandler

@SuppressLint("StaticFieldLeak")
class LoginViewModel(private val context: Context) : ViewModel() {
    /**
     * Both helpers get the application context, not the context that was passed in.
     */
    private val unauthorizedHandler = UnauthorizedHandler(context.applicationContext)
    private val authClient = AuthClient(context.applicationContext)
    /**
     * Starts at Idle; uiState exposes it read-only.
     */
    private val state = MutableStateFlow<LoginUiState>(LoginUiState.Idle)
    val uiState = state.asStateFlow()

    fun hasSession(): Boolean = authClient.hasSession()

    fun onSignInResult(result: ActivityResult) {
        state.value = LoginUiState.Loading
        // A false result from completeSignIn covers both a cancelled and a failed sign-in, so both
        // show the same message.
        state.value = if (authClient.completeSignIn(result)) LoginUiState.Success
        else LoginUiState.Error("Sign-in was cancelled or failed. Please try again.")
    }
}
