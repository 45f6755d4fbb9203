/*
 * Two extension functions drive screen state for a dashboard and for SIM registration. refreshData
 * loads the device record from the server and caches its SIM cards through the registrar. It then
 * maps the result into a Success or a typed Error on _uiState, and keeps an already shown Success
 * when offline. resendVerificationCode requests a fresh code for one slot, stores it in simState,
 * texts it from the matching active subscription and restarts verification polling. Each state
 * write rereads the current value first, and each step returns early when its precondition fails.
 */
package unnamed

import android.telephony.SmsManager
import android.util.Log
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.melretec.byos.ui.screens.dashboard.DashboardUiState
import com.melretec.byos.ui.screens.dashboard.DashboardViewModel
import com.melretec.byos.ui.screens.simregistration.SimRegistrationViewModel
import kotlinx.coroutines.launch

/**
 * Loading is shown only when no Success is on screen, so refreshing over existing data keeps that
 * data visible.
 */
internal suspend fun DashboardViewModel.refreshData() {
    if (_uiState.value !is DashboardUiState.Success) {
        _uiState.value = DashboardUiState.Loading
    }

    // This is read after the Loading switch, so it is true only if a Success was already displayed
    // when the call began.
    val wasLoaded = _uiState.value is DashboardUiState.Success
    // If offline with data shown, only the refreshing flag is cleared. If offline with nothing
    // shown, the request still runs, and its failure branch reports the offline error.
    if (!networkMonitor.isOnline()) {
        if (wasLoaded) {
            val current = _uiState.value as DashboardUiState.Success
            _uiState.value = current.copy(isRefreshing = false)
            return
        }
    }

    // With no stored id, recoverDevice must succeed before the id is read again, and a failed
    // recovery ends in a no-device error.
    var deviceId = preferences.getDeviceId()
    if (deviceId == null) {
        val recovered = registrar.recoverDevice(appContext)
        if (!recovered) {
            Log.e("MelreTecDash", "Device recovery failed — device not registered")
            _uiState.value = DashboardUiState.Error("No device registered", "no-device")
            return
        }
        deviceId = preferences.getDeviceId()
    }

    ApiCallHelper.safeCall { registrar.apiService.getDevice(deviceId!!) }
        .onSuccess { device ->
            if (device.status == "pending_verification") {
                // A device still awaiting verification is shown as an error rather than as
                // dashboard data.
                _uiState.value = DashboardUiState.Error("Device is pending verification", "pending-verification")
                return@onSuccess
            }

            // saveSimCards is skipped for a null or empty list.
            device.simCards?.let { cards ->
                if (cards.isNotEmpty()) {
                    registrar.saveSimCards(cards)
                }
            }

            // A null card list becomes an empty list for the UI.
            val simCards = device.simCards?.map { card ->
                DashboardSimCard(
                    phoneNumber = card.phoneNumber,
                    simSlot = card.simSlot,
                    signalStrength = card.signalStrength,
                    isActive = card.isActive,
                )
            } ?: emptyList()

            // A change is flagged if the diff has any stale SIM or any new subscription, for
            // example one stale and zero new gives true. If detection throws, the flag is false
            // and the dashboard still loads.
            val hasSimChanges = try {
                simManager.computeSimDiff(appContext).run { staleSims + newSubs }.isNotEmpty()
            } catch (e: Exception) {
                Log.w("MelreTecDash", "SIM change detection failed: ${e.message}")
                false
            }

            // isOnline is true only for an exact server true, so null maps to false. hasInternet
            // comes from the local network check, and isVerified holds only for status "active".
            _uiState.value = DashboardUiState.Success(
                deviceName = device.deviceName,
                phoneNumber = device.phoneNumber,
                simCards = simCards,
                status = device.status,
                isOnline = device.isOnline == true,
                hasInternet = networkMonitor.isOnline(),
                batteryLevel = device.batteryLevel,
                signalStrength = device.signalStrength,
                messagesReceived = device.messagesReceivedCount,
                isVerified = device.status == "active",
                hasSimChanges = hasSimChanges,
            )
        }
        .onFailure { error ->
            Log.e("MelreTecDash", "Failed to load device: ${error.message}", error)
            // A failure while offline keeps the previously shown Success. Because onFailure is
            // inline, this return leaves refreshData itself.
            if (!networkMonitor.isOnline() && wasLoaded) {
                val lastLoaded = _uiState.value as? DashboardUiState.Success
                if (lastLoaded != null) {
                    _uiState.value = lastLoaded.copy(isRefreshing = false)
                    return
                }
            }

            when {
                // The branches are checked in order, so an API error that arrives while offline is
                // still reported as offline.
                !networkMonitor.isOnline() -> {
                    _uiState.value = DashboardUiState.Error(
                        message = "No internet connection. Check your network settings and try again.",
                        errorType = "offline",
                    )
                }

                !preferences.isAuthorized() -> {
                    _uiState.value = DashboardUiState.Error(
                        message = "Session expired. Please log in again.",
                        errorType = "auth-expired",
                        retryable = true,
                    )
                }

                error is ApiException -> {
                    val problem = error.problem
                    Log.e(
                        "MelreTecDash",
                        "API error: type=${problem.type}, status=${problem.status}, detail=${problem.detail}",
                    )

                    // A 404 means the server no longer has this device. The registrar's stored
                    // preferences are wiped, the unique "heartbeat" work is cancelled, and
                    // re-registration is requested.
                    if (problem.status == 404) {
                        // Clear all stored preferences of the registrar.
                        registrar.preferences.prefs.edit().clear().apply()
                        WorkManager.getInstance(appContext).cancelUniqueWork("heartbeat")
                        _uiState.value = DashboardUiState.Error(
                            message = "Your device was removed. Please register again.",
                            errorType = "device-deleted",
                        )
                        return
                    }

                    // showUpgrade is set only for the exact, case-sensitive type
                    // "device-limit-exceeded".
                    _uiState.value = DashboardUiState.Error(
                        message = ErrorFormatter.title(problem),
                        errorType = problem.type,
                        retryable = ErrorFormatter.isRetryable(problem),
                        showUpgrade = problem.type.equals("device-limit-exceeded", ignoreCase = false),
                    )
                }

                else -> {
                    _uiState.value = DashboardUiState.Error(
                        message = error.message ?: "Failed to load device status",
                        errorType = "unknown",
                    )
                }
            }
        }
}

/**
 * loadedState supplies the device id for the server call and the number the code is texted to,
 * while every state update reads simState afresh.
 */
internal suspend fun SimRegistrationViewModel.resendVerificationCode(
    slotId: Int,
    loadedState: SimRegistrationUiState,
) {
    val countryHint = DeviceRegistrar.detectCountryIso(context)
    registrar.reverifySimCard(loadedState.targetDeviceId, slotId, countryHint)
        .onSuccess { sim ->
            val newCode = sim.verificationCode
            // A success without a code only sets an error message, leaves every slot unchanged and
            // exits the whole function.
            if (newCode == null) {
                val current = simState.value as? SimRegistrationUiState
                if (current != null) {
                    simState.value = current.copy(
                        errorMessage = "Server did not return a new verification code",
                    )
                }
                return
            }

            val current = simState.value as? SimRegistrationUiState ?: return
            // Only the slot with the matching id gets the new code. Its status falls back to
            // "pending", and sent and failed are reset so the slot starts clean.
            val updatedSlots = current.slots.map { slot ->
                if (slot.id == slotId) slot.copy(
                    verificationCode = newCode,
                    status = sim.status ?: "pending",
                    sent = false,
                    failed = false,
                ) else slot
            }
            simState.value = current.copy(slots = updatedSlots, errorMessage = null)

            val slot = updatedSlots.firstOrNull { it.id == slotId } ?: return
            // The slot is matched to a live subscription by simSlot. With none in that slot, it is
            // marked failed and no SMS is sent.
            val activeSim = subscriptionState.value.firstOrNull { it.simSlot == slot.simSlot }
            if (activeSim == null) {
                val last = simState.value as? SimRegistrationUiState ?: return
                simState.value = last.copy(
                    slots = last.slots.map { if (it.id == slotId) it.copy(failed = true) else it },
                )
                return
            }

            // The sent and delivery intents are null, so sent = true only means sendTextMessage
            // returned without throwing.
            try {
                @Suppress("DEPRECATION")
                SmsManager.getSmsManagerForSubscriptionId(activeSim.subscriptionId)
                    .sendTextMessage(loadedState.coordinatorNumber, null, newCode, null, null)
                val additional = simState.value as? SimRegistrationUiState
                if (additional != null) {
                    simState.value = additional.copy(
                        slots = additional.slots.map {
                            if (it.id == slotId) it.copy(sent = true, failed = false) else it
                        },
                    )
                    // Restart watching for the slot's verification.
                    job?.cancel()
                    // Cancelling first keeps one polling coroutine in job, and launching in
                    // viewModelScope ties it to the view model's lifetime.
                    job = viewModelScope.launch { pollSimVerification(this@resendVerificationCode) }
                }
            } catch (error: Exception) {
                Log.e("SimRegistration", "Failed to resend SMS from slot ${slot.simSlot}: ${error.message}", error)
                // If the send throws, the slot is marked failed, and sent stays false from the
                // earlier reset.
                val additional = simState.value as? SimRegistrationUiState
                if (additional != null) {
                    simState.value = additional.copy(
                        slots = additional.slots.map { if (it.id == slotId) it.copy(failed = true) else it },
                    )
                }
            }
        }.onFailure { error ->
            val current = simState.value as? SimRegistrationUiState ?: return
            // Slots are left as they are, and server problems are shown through
            // ErrorFormatter.title while other errors show their own message or the fallback text.
            simState.value = if (error is ApiException) {
                current.copy(errorMessage = ErrorFormatter.title(error.problem))
            } else {
                current.copy(errorMessage = error.message ?: "Failed to request new verification code")
            }
        }
}
