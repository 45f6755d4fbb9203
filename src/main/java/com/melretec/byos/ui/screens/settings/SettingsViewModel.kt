package com.melretec.byos.ui.screens.settings

import android.app.Application
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import unnamed.DeviceInfo
import unnamed.DeviceRegistrar
import unnamed.LoadingEvent
import unnamed.ServiceLocator
import unnamed.suspendTask

@StabilityInferred(parameters = 0)
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsStore = ServiceLocator.settingsRepository(application)
    private val apiService = ServiceLocator.apiService(application)
    private val deviceInfo = DeviceInfo(application)
    private val registrar =
        DeviceRegistrar(apiService, settingsStore, ServiceLocator.unauthorizedHandler(application))

    private val _screenState = MutableStateFlow<LoadingEvent>(LoadingEvent)
    val screenFlow = _screenState.asStateFlow()

    /**
     * No replay: with no collector on eventFlow an emitted event is dropped, otherwise emit waits
     * until collectors receive it.
     */
    private val _events = MutableSharedFlow<Any>()

    val eventFlow = _events.asSharedFlow()

    init {
        // Runs in viewModelScope, so it is cancelled when the ViewModel is cleared; construction
        // does not wait for it.
        viewModelScope.launch {
            suspendTask(this@SettingsViewModel)
        }
    }
}
