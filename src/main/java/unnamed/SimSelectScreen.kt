/*
 * Renders a Compose screen for picking a modem SIM, driven by the UI state that
 * SimManagementViewModel exposes. While that state reports loading, only a spinner is shown.
 * Otherwise it lists, in order, an optional card for a SIM under verification, the registered
 * SIMs, and the available SIMs that are not in verification. Choosing an available SIM registers
 * it only once READ_PHONE_STATE is granted. When the permission is missing, the choice waits in
 * pendingSim and is replayed from the permission callback. A LaunchedEffect turns error and
 * success messages into snackbars and asks the view model to clear each one after it is shown.
 */
package unnamed

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.melretec.byos.ui.screens.simselect.SimManagementViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SimSelectScreen(onNavigateBack: () -> Unit) {
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so its state outlives
    // recomposition and configuration changes.
    val viewModel: SimManagementViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // SIM waiting for the permission result before it is registered
    val pendingSim = remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Keyed on viewModel so the launcher keeps a stable callback. The pending choice is cleared
    // whether the permission was granted or denied, so a denial drops the selection and a later
    // grant cannot register a stale SIM.
    val handlePermissionResult = remember(viewModel) {
        { granted: Boolean ->
            val pending = pendingSim.value
            if (granted && pending != null) {
                viewModel.registerSim(pending.first, pending.second)
            }
            pendingSim.value = null
        }
    }
    // The launcher is registered on every composition, not only when needed, so that launch can be
    // called later from onSelected.
    val onRequestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        handlePermissionResult,
    )

    // Keyed on the whole state, so any change restarts the effect. showSnackbar suspends until the
    // snackbar closes, so a clear call runs only after its message is gone. If the state changes
    // first, the coroutine is cancelled before the clear call, and the next run shows the same
    // message again.
    LaunchedEffect(uiState) {
        uiState.errorMessage?.let { error ->
            snackbarHostState.showSnackbar(
                message = error,
                duration = SnackbarDuration.Long
            )
            viewModel.clearError()
        }

        // Messages are shown one after another in the order errorMessage, message, error.
        // errorMessage and error both end with clearError.
        uiState.message?.let { success ->
            snackbarHostState.showSnackbar(
                message = success,
                duration = SnackbarDuration.Short
            )
            viewModel.clearSuccess()
        }

        uiState.error?.let { error ->
            snackbarHostState.showSnackbar(
                message = error,
                duration = SnackbarDuration.Long
            )
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Select Modem") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.ArrowBack, "Back")
                    }
                }
            )
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        },
    ) { scaffoldPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(scaffoldPadding),
        ) {
            // While loading, the content is not composed at all, so its remembered lambdas start
            // fresh once loading ends.
            if (uiState.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center)
                )
            } else {
                // isSelectable is false while a submission is in progress. onClick is passed as a
                // no-op.
                SimManagementContent(
                    registeredSims = uiState.registeredSims,
                    availableSims = uiState.availableSubscriptions,
                    newSim = uiState.sim,
                    statusText = uiState.statusText,
                    isSelectable = !uiState.isSubmitting,
                    onSelected = { subscriptionId, displayName ->
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            viewModel.registerSim(subscriptionId, displayName)
                        } else {
                            // The choice is stored before the permission request starts, so the
                            // callback finds it when the result arrives.
                            pendingSim.value = subscriptionId to displayName
                            onRequestPermission.launch(Manifest.permission.READ_PHONE_STATE)
                        }
                    },
                    onRegisteredAction = viewModel::removeSim,
                    onNewSimAction = viewModel::selectSim,
                    onClick = {}
                )
            }
        }
    }
}

@Composable
fun SimManagementContent(
    registeredSims: List<RegisteredSim>,
    availableSims: List<SimSubscriptionInfo>,
    newSim: SimSlotInfo?,
    statusText: String,
    isSelectable: Boolean,
    onSelected: (Int, String) -> Unit,
    onRegisteredAction: (String) -> Unit,
    onNewSimAction: (SimSubscriptionInfo?) -> Unit,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A non-null newSim is the SIM under verification. It is matched to an available
        // subscription by simSlot to get a display name, and "SIM" is used when nothing matches.
        // For example, if newSim is in slot 1 and subscriptions exist in slots 0 and 1, the name
        // comes from the slot 1 entry.
        if (newSim != null) {
            Text(
                text = "Verifying New SIM",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            val foundSim = availableSims.find { it.simSlot == newSim.simSlot }
            val displayName = foundSim?.displayName ?: "SIM"
            // Remembered per foundSim and callback so the lambda stays stable across
            // recompositions. onNewSimAction receives null when no subscription shares the slot.
            val onVerifyingSimAction = remember(foundSim, onNewSimAction) {
                { onNewSimAction(foundSim) }
            }
            Card {
                // The first argument is true only when the status string equals "active". draw()
                // is then called with the card as receiver.
                with(
                    SimVerificationCard(
                        newSim.status == "active", false, statusText, newSim.verificationCode,
                        LocalContext.current, newSim.failed, newSim.simSlot, displayName,
                        newSim.phoneNumber, onVerifyingSimAction, isSelectable,
                    )
                ) { draw() }
            }

            Spacer(modifier = Modifier.height(8.dp))
        }

        Text(
            text = "Registered SIMs",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )

        if (registeredSims.isEmpty()) {
            Card {
                Text(
                    text = "No registered SIMs",
                    modifier = Modifier.padding(16.dp)
                )
            }
        } else {
            registeredSims.forEach { sim ->
                RegisteredSimCard(sim, onRegisteredAction)
            }
        }

        // The slot under verification is left out so it is not listed twice. In the slot 1
        // example, only the slot 0 subscription remains.
        val filteredAvailable = if (newSim != null)
            availableSims.filter { it.simSlot != newSim.simSlot }
        else availableSims

        if (filteredAvailable.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Available SIMs",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            // Whether a new SIM is currently being verified
            val isVerifying = newSim != null

            // Each subscription gets its own remembered lambda carrying its subscriptionId and
            // displayName. Every card is told whether a verification is in progress.
            filteredAvailable.forEach { sim ->
                val onSelectSim = remember(sim, onSelected) {
                    { onSelected(sim.subscriptionId, sim.displayName) }
                }
                UnregisteredSimCard(sim, onSelectSim, isVerifying)
            }
        }
    }
}

@Composable
fun UnregisteredSimCard(
    sim: SimSubscriptionInfo,
    onSelect: () -> Unit,
    isVerifying: Boolean,
) {
    Card(
        content = {
            UnregisteredSimCardContent(
                onSelect, isVerifying, sim
            )
        }
    )
}

@Composable
fun RegisteredSimCard(sim: RegisteredSim, onAction: (String) -> Unit) {
    // The primary SIM uses the primaryContainer color and all others use surfaceVariant, so the
    // primary one stands out in the list.
    Card(
        colors = if (sim.isPrimary)
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            )
        else
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            ),
        content = { RegisteredSimContent(sim, onAction) }
    )
}
