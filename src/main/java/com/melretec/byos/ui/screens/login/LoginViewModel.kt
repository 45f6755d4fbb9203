package com.melretec.byos.ui.screens.login

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import unnamed.AuthClient
import unnamed.LoginIdle
import unnamed.UnauthorizedHandler

/**
 * The lint check flags the Context field; only applicationContext is passed on to the helpers.
 */
@SuppressLint("StaticFieldLeak")
@StabilityInferred(parameters = 0)
class LoginViewModel(private val context: Context) : ViewModel() {
    private val store = UnauthorizedHandler(context.applicationContext)
    private val authClient = AuthClient(context.applicationContext)
    /**
     * Typed Any and starts at LoginIdle; uiState exposes it read-only.
     */
    private val state = MutableStateFlow<Any>(LoginIdle)
    val uiState = state.asStateFlow()
}
