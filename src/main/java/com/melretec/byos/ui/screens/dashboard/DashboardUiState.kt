package com.melretec.byos.ui.screens.dashboard

import unnamed.DashboardSimCard
import unnamed.DashboardState

sealed class DashboardUiState {
    data object Loading : DashboardUiState()

    data class Success(
        val deviceName: String,
        val phoneNumber: String?,
        val simCards: List<DashboardSimCard>,
        val status: String,
        val isOnline: Boolean,
        val hasInternet: Boolean,
        val batteryLevel: Int?,
        val signalStrength: Int?,
        val messagesReceived: Int?,
        val isVerified: Boolean,
        val hasSimChanges: Boolean,
        val isRefreshing: Boolean = false,
    ) : DashboardUiState()

    data class Error(
        val message: String,
        val errorType: String,
        val retryable: Boolean = false,
        val showUpgrade: Boolean = false,
    ) : DashboardUiState()

    /** An expired session sends the user back to Login. */
    val isLoggedOut: Boolean get() = this is Error && errorType == "auth-expired"

    /** No state closes the dashboard by itself; registration is reached through the device check. */
    val isFinished: Boolean get() = false

    /** What the dashboard cards draw. */
    val state: DashboardState
        get() = when (this) {
            is Success -> DashboardState(
                isConnected = hasInternet && isOnline,
                isEnabled = status != "disabled",
                isActive = status != "disabled",
                showSimChanges = hasSimChanges,
                status = status,
                sims = simCards,
                phoneNumber = phoneNumber,
                signalStrength = signalStrength,
                deviceName = deviceName,
                batteryLevel = batteryLevel,
                messagesReceived = messagesReceived,
            )
            is Error -> DashboardState(status = errorType, message = message)
            Loading -> DashboardState(status = "loading")
        }
}
