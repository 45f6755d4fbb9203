/*
 * Builds the settings screen in Compose. SettingsScreen reads its state from a view model flow,
 * starts one collector for the model's events and lays out a top bar over the settings content. It
 * keeps the logout dialog flag itself and passes a setter down. DeviceNameSection holds saved
 * local copies of the device name and logs each time the incoming name changes, while InfoRow
 * draws one label and value line.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melretec.byos.ui.screens.settings.SettingsViewModel

@Composable
fun DeviceNameSection(name: String, onNameChange: (String) -> Unit) {
    var nameState by rememberSaveable { mutableStateOf("") }
    // Seeded from name only on first composition, so later values of name do not reset it, though
    // it survives recreation through saved state.
    var localName by rememberSaveable { mutableStateOf(name) }

    Card {
        DeviceNameSectionContent(localName, nameState, name, onNameChange)
    }

    // Keyed on name, so the effect restarts with each new name and cancels any run still in
    // progress.
    LaunchedEffect(name) {
        logDeviceNameChange(name, nameState, localName)
    }
}

@Composable
fun InfoRow(label: String, value: String) {
    // SpaceBetween pushes the label to the start of the row and the value to its end.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
fun SettingsScreen(
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit,
    onAction: (() -> Unit)?,
    model: SettingsViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by model.screenFlow.collectAsStateWithLifecycle()
    var showLogoutDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so events are collected once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        collectSettingsEvents(model, onLogout = onLogout)
    }

    Scaffold(
        topBar = { TopBarContent(onNavigateBack) },
    ) { padding ->
        SettingsContent(
            state = state,
            model = model,
            onAction = onAction,
            showLogoutDialog = showLogoutDialog,
            onLogoutDialogChange = { showLogoutDialog = it },
            modifier = Modifier.padding(padding),
        )
    }
}
