/*
 * Holds device-registration state, which starts at DeviceRegistrationIdle. On construction it asks
 * ServiceLocator for the settings repository, the unauthorized handler and the API service, using
 * the given context.
 */
package com.melretec.byos.ui.screens.registration

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import unnamed.DeviceRegistrationIdle
import unnamed.ServiceLocator

@SuppressLint("StaticFieldLeak")
class DeviceRegistrationViewModel(
    context: Context,
) : ViewModel() {
    private val _state = MutableStateFlow<Any>(DeviceRegistrationIdle)

    init {
        val settingsStore = ServiceLocator.settingsRepository(context)
        val sessionHandler = ServiceLocator.unauthorizedHandler(context)
        ServiceLocator.apiService(context)
        // Manufacturer and model are joined by a single space.
        val deviceModelName = "${Build.MANUFACTURER} ${Build.MODEL}"
    }
}
