package unnamed

import com.melretec.byos.ui.screens.simselect.SimManagementViewModel

/**
 * Adding registers the SIM with the detected country; removing syncs, then reloads. A failure on a
 * Ready screen only sets its error message, otherwise it replaces state with an error.
 */
suspend fun SimManagementViewModel.simCardActionCoroutine(simId: Int, slot: Int, isAdding: Boolean) {
    if (isAdding) {
        val countryIso = DeviceRegistrar.detectCountryIso(context)
        registrar.addSimCard(simId, slot, countryIso)
            .onSuccess { s ->
                val vc = s.verificationCode
                // Ready state is patched directly only when a verification code came back;
                // otherwise full state is reloaded.
                if (vc != null) {
                    // A missing slot falls back to the requested one, and a missing status to
                    // "pending".
                    val sim = SimSlotInfo(
                        id = s.id, simSlot = s.simSlot ?: slot,
                        verificationCode = vc, status = s.status ?: "pending",
                        phoneNumber = s.phoneNumber, false, false,
                    )
                    // Only a Ready state is updated; any other state is left unchanged.
                    _uiState.value.let { cur ->
                        if (cur is SimUiStateReady) _uiState.value = cur.copy(
                            sim = sim, twilioNumber = s.twilioNumber,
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
        registrar.syncSimCards(simId, slot)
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
