package unnamed

import com.melretec.byos.ui.screens.simselect.SimManagementViewModel

/**
 * Adding registers the SIM with the detected country; removing deletes it, then reloads. A failure
 * on a Ready screen only sets its error message, otherwise it replaces state with an error.
 */
suspend fun SimManagementViewModel.addOrRemoveSimCard(deviceId: Int, slotOrSimCardId: Int, isAdding: Boolean) {
    if (isAdding) {
        val countryIso = DeviceRegistrar.detectCountryIso(context)
        registrar.addSimCard(deviceId, slotOrSimCardId, countryIso)
            .onSuccess { simCard ->
                val code = simCard.verificationCode
                // Ready state is patched directly only when a verification code came back;
                // otherwise full state is reloaded.
                if (code != null) {
                    // A missing slot falls back to the requested one, and a missing status to
                    // "pending".
                    val sim = SimSlotInfo(
                        id = simCard.id, simSlot = simCard.simSlot ?: slotOrSimCardId,
                        verificationCode = code, status = simCard.status ?: "pending",
                        phoneNumber = simCard.phoneNumber, false, false,
                    )
                    // Only a Ready state is updated; any other state is left unchanged.
                    _uiState.value.let { cur ->
                        if (cur is SimUiStateReady) _uiState.value = cur.copy(
                            sim = sim, twilioNumber = simCard.twilioNumber,
                        )
                    }
                } else {
                    loadSimState()
                }
            }
            .onFailure { e ->
                val msg = if (e is ApiException) ErrorFormatter.format(e.problem) else e.message ?: "Failed to add SIM"
                _uiState.value.let { cur ->
                    if (cur is SimUiStateReady)
                        _uiState.value = cur.copy(errorMessage = msg)
                    else
                        _uiState.value = SimUiStateError(msg)
                }
            }
    } else {
        registrar.deleteSimCard(deviceId, slotOrSimCardId)
            .onSuccess { loadSimState() }
            .onFailure { e ->
                val msg = if (e is ApiException) ErrorFormatter.format(e.problem) else e.message ?: "Failed to remove SIM"
                _uiState.value.let { cur ->
                    if (cur is SimUiStateReady)
                        _uiState.value = cur.copy(errorMessage = msg)
                    else
                        _uiState.value = SimUiStateError(msg)
                }
            }
    }
}
