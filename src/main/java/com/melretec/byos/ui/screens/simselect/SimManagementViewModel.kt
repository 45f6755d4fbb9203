/*
 * Runs the SIM management screen. It builds a Ready state from the SIMs stored in the settings
 * store, plus the subscriptions from SimSyncManager whose slot is not registered yet. Add and
 * remove requests both write the chosen SIM and a value into the selectedSim and pin fields, then
 * call applySimAction, which needs a Ready state with both fields set. runSimAction receives the
 * view model and that state snapshot, and setBusy toggles isSubmitting. A failed load yields an
 * Error state carrying the exception message.
 */
package com.melretec.byos.ui.screens.simselect

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import unnamed.DeviceRegistrar
import unnamed.ServiceLocator
import unnamed.SimSyncManager
import unnamed.SIM_ACTION_ADD
import unnamed.SIM_ACTION_REMOVE
import unnamed.SimSubscriptionInfo
import unnamed.SimUiStateError
import unnamed.SimUiStateLoading
import unnamed.SimUiStateReady
import unnamed.RegisteredSim as RegisteredSimState
import unnamed.runSimAction

@SuppressLint("StaticFieldLeak")
class SimManagementViewModel(application: Application) : AndroidViewModel(application) {

    val context: Context = application.applicationContext
    private val settingsStore = ServiceLocator.settingsRepository(context)
    private val apiService = ServiceLocator.apiService(context)
    val registrar = DeviceRegistrar(
        apiService,
        settingsStore,
        ServiceLocator.unauthorizedHandler(context),
    )
    private val simSource = SimSyncManager(apiService, settingsStore)

    val _uiState = MutableStateFlow(SimUiStateLoading)
    val uiState = _uiState.asStateFlow()

    private var job: Job? = null

    init {
        loadSimState()
    }

    fun cancelSelection() {
        job?.cancel()
        job = null
        // Selection is reset only in a Ready state; in any other state only the job is cancelled.
        val ready = _uiState.value as? SimUiStateReady ?: return
        _uiState.value = ready.copy(
            selectedSim = null,
            pin = null,
        )
    }

    fun loadSimState() {
        // Loading is set first, so a reload replaces any earlier Ready or Error state.
        _uiState.value = SimUiStateLoading

        try {
            val registered = settingsStore.registeredSims.map { sim ->
                RegisteredSimState(
                    phoneNumber = sim.phoneNumber,
                    simSlot = sim.simSlot,
                    serverSimCardId = sim.serverSimCardId,
                    isActive = sim.isActive,
                    status = sim.status,
                )
            }

            // A null subscription list counts as none available.
            val subscriptions = SimSyncManager.getSubscriptions(context).orEmpty()
            // Only offer subscriptions whose slot is not registered yet
            val registeredSlots = settingsStore.registeredSims
                .mapNotNull { it.simSlot }
                .toSet()
            // For example, with slot 1 registered and subscriptions in slots 1 and 2, only slot 2
            // is offered.
            val available = subscriptions.filter { it.simSlot !in registeredSlots }

            _uiState.value = SimUiStateReady(
                registeredSims = registered,
                availableSubscriptions = available,
                error = null,
                selectedSim = null,
                pin = null,
                isSubmitting = false,
            )
        } catch (e: Exception) {
            Log.e("SimManagement", "Failed to load SIM state: ${e.message}", e)
            _uiState.value = SimUiStateError(
                message = e.message ?: "Failed to load SIM information",
                )
        }
    }

    fun applySimAction(action: Int) {
        val current = _uiState.value as? SimUiStateReady ?: return
        val selected = current.selectedSim ?: return
        // Without a Ready state, a selected SIM and a pin value, nothing is sent.
        val pinValue = current.pin ?: return
        viewModelScope.launch {
            // The snapshot taken before launching is handed over, not the live state.
            runSimAction(action, pinValue, selected, this@SimManagementViewModel, current)
        }
    }

    fun setBusy(busy: Boolean) {
        val current = _uiState.value as? SimUiStateReady ?: return
        _uiState.value = current.copy(isSubmitting = busy)
    }

    /** Adds the subscription's slot to the device (READ_PHONE_STATE already granted). */
    fun registerSim(subscriptionId: Int, displayName: String) {
        val current = _uiState.value
        val sim = current.availableSubscriptions.firstOrNull { it.subscriptionId == subscriptionId } ?: return
        // For an add, the pin field carries the display name.
        _uiState.value = current.copy(selectedSim = sim, pin = displayName)
        applySimAction(SIM_ACTION_ADD)
    }

    /** Removes the registered SIM with this server id. */
    fun removeSim(serverSimCardId: String) {
        val current = _uiState.value
        // Ids are compared as text, so a server id of 42 matches "42".
        val sim = current.registeredSims.firstOrNull { it.serverSimCardId.toString() == serverSimCardId } ?: return
        // The registered SIM is rebuilt as a SimSubscriptionInfo: its phone number or "SIM" as the
        // second value, its slot or 0, and -1 last.
        val slot = SimSubscriptionInfo(sim.phoneNumber, sim.phoneNumber ?: "SIM", sim.simSlot ?: 0, -1)
        // For a remove, the pin field carries the server SIM id.
        _uiState.value = current.copy(selectedSim = slot, pin = serverSimCardId)
        applySimAction(SIM_ACTION_REMOVE)
    }

    fun selectSim(sim: SimSubscriptionInfo?) {
        // Passing null also cancels any running job.
        if (sim == null) cancelSelection() else _uiState.value = _uiState.value.copy(selectedSim = sim)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null, errorMessage = null)
    }

    fun clearSuccess() {
        _uiState.value = _uiState.value.copy(message = null)
    }

    override fun onCleared() {
        super.onCleared()
        job?.cancel()
    }
}
