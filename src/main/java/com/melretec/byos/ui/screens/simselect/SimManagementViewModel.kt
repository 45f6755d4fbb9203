package com.melretec.byos.ui.screens.simselect

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import unnamed.DeviceRegistrar
import unnamed.ServiceLocator
import unnamed.SimSyncManager
import unnamed.SimUiStateError
import unnamed.SimUiStateLoading
import unnamed.SimUiStateReady
import unnamed.RegisteredSim as RegisteredSimState
import unnamed.runSimAction

@SuppressLint("StaticFieldLeak")
@StabilityInferred(parameters = 0)
class SimManagementViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Keeps the application context, not the caller's, for all helpers below.
     */
    private val context: Context = application.applicationContext
    private val settingsStore = ServiceLocator.settingsRepository(context)
    private val apiService = ServiceLocator.apiService(context)
    private val registrar = DeviceRegistrar(
        apiService,
        settingsStore,
        ServiceLocator.unauthorizedHandler(context),
    )
    private val simSource = SimSyncManager(apiService, settingsStore)

    private val uiState = MutableStateFlow<Any>(SimUiStateLoading)
    val uiFlow = uiState.asStateFlow()

    private var job: Job? = null

    init {
        loadSimState()
    }

    fun cancelSelection() {
        job?.cancel()
        job = null
        // Outside the ready state there is no selection to clear.
        val ready = uiState.value as? SimUiStateReady ?: return
        uiState.value = ready.copy(
            selectedSim = null,
            pin = null,
        )
    }

    fun loadSimState() {
        // Loading is shown first, so a reload replaces any earlier error or ready state.
        uiState.value = SimUiStateLoading

        try {
            val registered = settingsStore.registeredSims().map { sim ->
                RegisteredSimState(
                    phoneNumber = sim.phoneNumber,
                    simSlot = sim.simSlot,
                    serverSimCardId = sim.serverSimCardId,
                    isActive = sim.isActive,
                    status = sim.status,
                )
            }

            val subscriptions = simSource.loadSubscriptions(context)
            // Only offer subscriptions whose slot is not registered yet
            val registeredSlots = settingsStore.registeredSimList()
                .mapNotNull { it.simSlot }
                .toSet()
            // E.g. slot 1 registered, subscriptions in slots 1 and 2: only slot 2 is offered.
            val available = subscriptions.filter { it.simSlot !in registeredSlots }

            // Every load resets selection, PIN and error.
            uiState.value = SimUiStateReady(
                registeredSims = registered,
                availableSubscriptions = available,
                error = null,
                selectedSim = null,
                pin = null,
                isSubmitting = true,
            )
        } catch (e: Exception) {
            // Any failure, including from the store, becomes an error state; a null message falls
            // back to fixed text.
            Log.e("SimManagement", "Failed to load SIM state: ${e.message}", e)
            uiState.value = SimUiStateError(
                message = e.message ?: "Failed to load SIM information",
                )
        }
    }

    fun applySimAction(action: Int) {
        // Nothing runs unless the state is ready and both a SIM and a PIN are chosen.
        val current = uiState.value as? SimUiStateReady ?: return
        val selected = current.selectedSim ?: return
        val pinValue = current.pin ?: return
        viewModelScope.launch {
            runSimAction(action, pinValue, selected, this@SimManagementViewModel, current)
        }
    }

    fun setBusy(busy: Boolean) {
        // Ignored outside the ready state.
        val current = uiState.value as? SimUiStateReady ?: return
        uiState.value = current.copy(isSubmitting = busy)
    }

    override fun onCleared() {
        super.onCleared()
        job?.cancel()
    }

    companion object
}
