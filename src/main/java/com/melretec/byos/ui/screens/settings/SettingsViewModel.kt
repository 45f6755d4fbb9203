/*
 * Runs the settings screen. Its state flow starts at SettingsLoading, and loadSettings is launched
 * on creation with the view model itself. Rename goes through the API and then the local settings
 * store. Consent goes through AnalyticsConsentAction, and logout through performLogout.
 */
package com.melretec.byos.ui.screens.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import unnamed.DeviceRegistrar
import unnamed.SettingsLoading
import unnamed.ServiceLocator
import unnamed.AnalyticsConsentAction
import unnamed.SettingsLoaded
import unnamed.performLogout
import unnamed.setName
import unnamed.loadSettings

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    val settingsStore = ServiceLocator.settingsRepository(application)
    val apiService = ServiceLocator.apiService(application)
    val registrar =
        DeviceRegistrar(apiService, settingsStore, ServiceLocator.unauthorizedHandler(application))

    val _screenState = MutableStateFlow<Any>(SettingsLoading)
    val screenFlow = _screenState.asStateFlow()

    /**
     * Created with the default of no replay, so collectors only see events emitted after they
     * subscribe.
     */
    val _events = MutableSharedFlow<Any>()

    val eventFlow = _events.asSharedFlow()

    init {
        viewModelScope.launch {
            loadSettings(this@SettingsViewModel)
        }
    }

    /** Renames the device on the server; the new name shows once the server accepted it. */
    fun rename(name: String) {
        // Without a stored device id, the rename is dropped silently.
        val deviceId = settingsStore.getDeviceId() ?: return
        viewModelScope.launch {
            val result = setName(deviceId, name)
            // If the screen is not in a loaded state when the reply arrives, the result is
            // discarded and the stored name is left as it is.
            val current = _screenState.value as? SettingsLoaded ?: return@launch
            _screenState.value = if (result.isSuccessful) {
                settingsStore.deviceName = name
                // The name echoed by the server wins. If the body or its name is null, the
                // requested name is shown.
                current.copy(deviceName = result.body()?.deviceName ?: name, message = null)
            } else {
                // For example, a 409 reply shows "Rename failed (HTTP 409)" and keeps the old name
                // on screen.
                current.copy(message = "Rename failed (HTTP ${result.code()})")
            }
        }
    }

    fun setPurposeConsent(granted: Boolean) {
        // kind is 0 when granting and 1 when revoking. onDone only sets isPrivacyEnabled when the
        // screen is loaded.
        AnalyticsConsentAction(settingsStore, getApplication(), onDone = {
            (_screenState.value as? SettingsLoaded)?.let { _screenState.value = it.copy(isPrivacyEnabled = granted) }
        }, kind = if (granted) 0 else 1).invoke()
    }

    fun logout() {
        viewModelScope.launch { performLogout(this@SettingsViewModel) }
    }
}
