/*
 * Suspend extensions that forward a SIM card registration, and a device rename sent as a
 * device_name map, to apiService.
 */
package unnamed

import com.melretec.byos.data.api.models.SimCardRequest
import com.melretec.byos.ui.screens.settings.SettingsViewModel

suspend fun DeviceRegistrar.register(deviceId: Int, payload: SimCardRequest) =
    apiService.registerSimCard(deviceId, payload)

suspend fun SettingsViewModel.setName(deviceId: Int, name: String) =
    apiService.updateDevice(deviceId, mapOf("device_name" to name))
