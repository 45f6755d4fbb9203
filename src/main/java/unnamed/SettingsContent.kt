package unnamed

import android.os.Build
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melretec.byos.ui.screens.settings.SettingsViewModel

data object SettingsLoading

data object LoggedOut

/** Settings once loaded: the device as the server knows it and the stored consent. */
data class SettingsLoaded(
    val deviceName: String,
    val deviceId: Int?,
    val deviceModel: String,
    val appVersion: String,
    val status: String,
    val phoneNumber: String?,
    val isPrivacyEnabled: Boolean,
    val message: String? = null,
)

/** Loads the device from the server, falling back to what is stored. */
internal suspend fun loadSettings(viewModel: SettingsViewModel) {
    val store = viewModel.settingsStore
    val deviceId = store.getDeviceId()
    val device = deviceId?.let { id -> ApiCallHelper.safeCall { viewModel.apiService.getDevice(id) }.getOrNull() }
    viewModel._screenState.value = SettingsLoaded(
        deviceName = device?.deviceName ?: store.deviceName,
        deviceId = deviceId,
        deviceModel = device?.deviceModel ?: Build.MODEL,
        appVersion = device?.appVersion ?: "1.0.1",
        status = device?.status ?: "unknown",
        phoneNumber = device?.phoneNumber,
        isPrivacyEnabled = store.analyticsConsent,
    )
}

/** Follows the view model's events; LoggedOut leaves for Login. */
internal suspend fun collectSettingsEvents(model: SettingsViewModel, onLogout: () -> Unit) {
    model.eventFlow.collect { if (it == LoggedOut) onLogout() }
}

internal suspend fun logDeviceNameChange(name: String, nameState: String, localName: String) {
    if (name != localName) Log.i("Settings", "Device name is now $name")
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBarContent(onNavigateBack: () -> Unit) {
    TopAppBar(
        title = { Text("Settings") },
        navigationIcon = {
            IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, "Back") }
        },
    )
}

@Composable
fun DeviceNameSectionContent(localName: String, nameState: String, name: String, onNameChange: (String) -> Unit) {
    var text by rememberSaveable(name) { mutableStateOf(name) }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Device name", style = MaterialTheme.typography.titleMedium)
        InfoRow("Current", name)
        OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("New name") }, modifier = Modifier.fillMaxWidth())
        if (nameState.isNotEmpty()) Text(nameState, color = MaterialTheme.colorScheme.error)
        Button(onClick = { onNameChange(text.trim()) }, enabled = text.isNotBlank() && text.trim() != name) { Text("Save name") }
    }
}

@Composable
fun SettingsContent(
    state: Any,
    model: SettingsViewModel,
    onAction: (() -> Unit)?,
    showLogoutDialog: Boolean,
    onLogoutDialogChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (state !is SettingsLoaded) {
        Column(modifier.fillMaxSize().padding(16.dp)) { CircularProgressIndicator() }
        return
    }
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                InfoRow("Device ID", state.deviceId?.toString() ?: "—")
                InfoRow("Model", state.deviceModel)
                InfoRow("App version", state.appVersion)
                InfoRow("Status", state.status)
                InfoRow("Phone number", state.phoneNumber ?: "—")
            }
        }
        DeviceNameSection(state.deviceName, model::rename)
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Card(Modifier.fillMaxWidth()) { SettingsPrivacyCard(state, model) }
        onAction?.let { OutlinedButton(onClick = it, modifier = Modifier.fillMaxWidth()) { Text("Manage SIMs") } }
        Button(onClick = { onLogoutDialogChange(true) }, modifier = Modifier.fillMaxWidth()) { Text("Log out") }
    }
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { onLogoutDialogChange(false) },
            title = { Text("Log out?") },
            text = { Text("The relay stops and this phone's stored data is removed.") },
            confirmButton = {
                TextButton(onClick = {
                    onLogoutDialogChange(false)
                    model.logout()
                }) { Text("Log out") }
            },
            dismissButton = { TextButton(onClick = { onLogoutDialogChange(false) }) { Text("Cancel") } },
        )
    }
}
