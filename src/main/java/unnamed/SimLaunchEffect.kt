/*
 * Suspend helpers that each read or write Compose state passed in by the caller. One re-reads the
 * battery optimization exemption every second. One routes a device check result to a ready or a
 * registration callback. One registers the chosen SIM slots and maps the outcome onto the
 * registration view model's state. One shows a pending SIM management message in a snackbar and
 * then clears it.
 */
package unnamed

import android.content.Context
import android.os.PowerManager
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melretec.byos.data.api.models.DeviceRegistrationResponse
import com.melretec.byos.data.api.models.SimCardResponse
import com.melretec.byos.ui.screens.simregistration.SimRegistrationViewModel
import com.melretec.byos.ui.screens.simselect.SimManagementViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Refreshes the battery optimization flag once a second while the scope is active.
internal suspend fun CoroutineScope.pollBatteryOptimization(
    context: Context,
    optimizationIgnored: MutableState<Boolean>,
) {
    // The loop ends only when the scope is cancelled, and the delay below is also a point where
    // cancellation is noticed.
    while (isActive) {
        val powerManager =
            context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The flag is read again on every pass, so a change made outside the app shows up within
        // about a second.
        optimizationIgnored.value = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        delay(1000)
    }
}

internal suspend fun handleDeviceCheckState(
    onDeviceReady: () -> Unit,
    onRegistrationNeeded: () -> Unit,
    deviceCheckState: State<DeviceCheckState>,
) {
    val state = deviceCheckState.value
    // Readiness is checked before the status, and any status other than the three below leaves
    // both callbacks uncalled.
    if (state is DeviceCheckResult) {
        val status = state.status
        if (state.isReady) {
            onDeviceReady()
        } else if (status == "device-deleted") {
            // Only a deleted device waits two seconds before registration is requested.
            delay(2000)
            onRegistrationNeeded()
        } else if (status == "no-device") {
            onRegistrationNeeded()
        } else if (status == "pending-verification") {
            onRegistrationNeeded()
        }
    }
}

internal suspend fun registerSims(
    viewModel: SimRegistrationViewModel,
    sims: List<SimCandidate>,
    deviceName: String,
) {
    val uiState = viewModel.simState
    // Loading is published before the suspending call, so the screen reflects it while
    // registration runs.
    uiState.value = RegistrationLoading()
    val simSlots = sims.map { it.simSlot }
    val countryHint = DeviceRegistrar.detectCountryIso(viewModel.context)
    val result = viewModel.registrar.registerDevice(viewModel.context, simSlots, deviceName, countryHint)
    val error = result.exceptionOrNull()
    if (error != null) {
        // Any failure while offline is reported as offline, whatever the error type.
        if (!viewModel.networkMonitor.isOnline()) {
            uiState.value = RegistrationOffline
        } else {
            val message = if (error is ApiException) {
                ErrorFormatter.format(error.problem)
            } else {
                error.message ?: "Registration failed"
            }
            uiState.value = RegistrationFailed(message)
        }
    } else {
        val response: DeviceRegistrationResponse? = result.getOrNull()
        if (response != null) {
            val twilioNumber = response.twilioNumber
            val simCards = response.simCards
            // A missing number or a null or empty SIM list is treated the same as a response where
            // no card needs verifying.
            if (twilioNumber != null && simCards != null && !simCards.isEmpty()) {
                // Only SIMs that came back with a verification code still need verifying.
                val pendingSims = simCards.mapNotNull { card: SimCardResponse ->
                    val verificationCode = card.verificationCode
                    if (verificationCode == null) {
                        null
                    } else {
                        SimSlotInfo(
                            card.id,
                            card.simSlot ?: 0,
                            verificationCode,
                            card.status ?: "pending",
                            card.phoneNumber,
                            false,
                            false,
                        )
                    }
                }
                if (pendingSims.isEmpty()) {
                    uiState.value = RegistrationNoVerification
                } else {
                    uiState.value = SimRegistrationUiState(response.id, twilioNumber, pendingSims, null)
                }
            } else {
                uiState.value = RegistrationNoVerification
            }
        }
    }
}

internal suspend fun showSimManagementMessage(
    snackbarHostState: SnackbarHostState,
    viewModel: SimManagementViewModel,
    uiState: State<SimManagementState>,
) {
    val state = uiState.value
    if (state !is SimManagementLoaded) {
        return
    }
    // With no message there is nothing to show and nothing to clear.
    val message = state.message ?: return
    snackbarHostState.showSnackbar(message)
    // Clear the message once it has been shown.
    val stateFlow = viewModel._uiState
    // The state is read again because showSnackbar suspends until the snackbar is dismissed, and
    // only a state that is still loaded has its message cleared.
    val current = stateFlow.value
    if (current is SimManagementLoaded) {
        stateFlow.value = current.copy(message = null)
    }
}
