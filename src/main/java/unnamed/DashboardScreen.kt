/*
 * Renders a dashboard screen with Jetpack Compose. DashboardScreen gets a DashboardViewModel,
 * collects its uiState with lifecycle awareness, starts its observation, refresh, permission and
 * device-info calls once, and navigates when the state reports a logout or finish. It then passes
 * the nested state object to DashboardContent, which stacks the status, header, optional SIM
 * prompt, stats and SIM cards with action buttons in one scrolling column. Callbacks flow down as
 * lambdas, so DashboardContent never touches the view model. DeviceInfoRow is a standalone
 * label-and-value row.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melretec.byos.ui.screens.dashboard.DashboardViewModel

/**
 * Reads only the given DashboardState and reports clicks through its four callbacks, so it depends
 * on no view model.
 */
@Composable
fun DashboardContent(
    state: DashboardState,
    onNavigateToSettings: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onNavigateToSimSelect: () -> Unit,
    onNavigateToPermissions: () -> Unit,
) {
    // verticalScroll comes before padding, so the 16dp inset is part of the scrolled content and
    // moves with it rather than staying fixed around the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The status card shows as connected only when the state is both connected and enabled.
        // Either flag being false switches it to the error colour.
        val connectedAndEnabled = state.isConnected && state.isEnabled
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors =
                CardDefaults.cardColors(
                    containerColor =
                        if (connectedAndEnabled) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.errorContainer
                ),
        ) { ConnectionStatusCard(connectedAndEnabled, onNavigateToPermissions, state) }
        Card(modifier = Modifier.fillMaxWidth()) {
            HeaderCardContent(state)
        }
        // The SIM prompt card is shown only while showSimChanges is set.
        if (state.showSimChanges) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors =
                    CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.tertiaryContainer
                    ),
            ) { SimChangesCardContent(onNavigateToSimSelect) }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            DeviceStatsCardContent(
                state

            )
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            // SimCardsCardContent(state) yields a lambda that is run here with the Card's
            // ColumnScope as receiver, so its children lay out in the card's column.
            SimCardsCardContent(state).invoke(this)
        }

        // Both buttons take weight 1f and split the row equally after the 8dp gap. Manage is
        // disabled whenever isEnabled is false. When it is enabled, a status of exactly "active"
        // sends it to login, while any other string, such as "Active" or "inactive", goes to the
        // settings callback.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The handler is picked once per composition from the current status
            Button(
                onClick = if (state.status == "active") onNavigateToLogin else onNavigateToSettings,
                modifier = Modifier.weight(1f),
                enabled = state.isEnabled,
            ) { Text("Manage") }
            OutlinedButton(
                onClick = { onNavigateToSimSelect() },
                modifier = Modifier.weight(1f),
            ) { Text("Select SIM") }
        }

        // This button is full-width and always enabled, unlike Manage. It shares
        // onNavigateToPermissions with the status card.
        Button(
            onClick = { onNavigateToPermissions() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Permissions") }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    onNavigateToSettings: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onNavigateToSimSelect: () -> Unit,
    onNavigateToPermissions: () -> Unit,
    onNavigateBack: (() -> Unit)?,
) {
    // viewModel() scopes the instance to the current ViewModelStoreOwner, so the same instance
    // survives recomposition and configuration changes.
    val viewModel: DashboardViewModel = viewModel()
    // Collection pauses while the lifecycle is below STARTED. Reading state.value below subscribes
    // the composition, so it recomposes on each new value.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Each LaunchedEffect keyed on Unit starts once when the screen enters composition and is
    // cancelled when it leaves. They run as separate coroutines, so one that suspends does not
    // delay the next.
    LaunchedEffect(Unit) { viewModel.observeState(context) }
    LaunchedEffect(Unit) { viewModel.refreshData(onAuthExpired = onNavigateToLogin) }
    LaunchedEffect(Unit) { viewModel.checkPermissions(onMissing = onNavigateToPermissions) }
    // Keyed on the state value, this effect restarts whenever the state changes. Both checks run,
    // so a state that is both logged out and finished triggers login navigation and then
    // onNavigateBack, which is skipped when null.
    LaunchedEffect(state.value) {
        if (state.value.isLoggedOut) onNavigateToLogin()
        if (state.value.isFinished) onNavigateBack?.invoke()
    }
    LaunchedEffect(Unit) { viewModel.loadDeviceInfo() }
    // The Settings icon calls the screen's own onNavigateToSettings. DashboardContent instead gets
    // a settings callback that calls viewModel.startRelay(context) and a permissions callback that
    // calls openPermissionSettings. Login and SIM selection pass through unchanged.
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { Text("Dashboard") },
                    actions = {
                        IconButton(onClick = { onNavigateToSettings() }) {
                            Icon(Icons.Default.Settings, contentDescription = "Settings")
                        }
                    },
                )
            }
        },
    ) { innerPadding ->
        DashboardContent(
            state = state.value.state,
            onNavigateToSettings = { viewModel.startRelay(context) },
            onNavigateToLogin = onNavigateToLogin,
            onNavigateToSimSelect = onNavigateToSimSelect,
            onNavigateToPermissions = { viewModel.openPermissionSettings(context) },
        )
    }
}

/**
 * Places a muted label at the start and a medium-weight value at the end of a full-width row, with
 * SpaceBetween putting all free space between them.
 */
@Composable
fun DeviceInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
