package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** One SIM row of the dashboard. */
data class DashboardSimCard(
    val phoneNumber: String?,
    val simSlot: Int?,
    val signalStrength: Int?,
    val isActive: Boolean,
)

/** What the dashboard cards draw, read from DashboardUiState. */
data class DashboardState(
    val isConnected: Boolean = false,
    val isEnabled: Boolean = false,
    val isActive: Boolean = false,
    val showSimChanges: Boolean = false,
    val status: String = "",
    val sims: List<DashboardSimCard> = emptyList(),
    val phoneNumber: String? = null,
    val signalStrength: Int? = null,
    val deviceName: String = "",
    val batteryLevel: Int? = null,
    val messagesReceived: Int? = null,
    val message: String? = null,
)

sealed interface DeviceCheckState

data object DeviceCheckPending : DeviceCheckState

data class DeviceCheckResult(val status: String, val isReady: Boolean) : DeviceCheckState

/** A card body drawn inside a Card's column. */
interface CardContent {
    @Composable
    fun invoke(scope: ColumnScope)
}

@Composable
fun HeaderCardContent(state: DashboardState) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(state.deviceName.ifEmpty { "This device" }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        DeviceInfoRow("Status", state.status)
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun SimChangesCardContent(onNavigateToSimSelect: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("The SIM cards in this phone have changed.", style = MaterialTheme.typography.bodyMedium)
        Button(onClick = onNavigateToSimSelect) { Text("Review SIMs") }
    }
}

@Composable
fun DeviceStatsCardContent(state: DashboardState) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DeviceInfoRow("Battery", state.batteryLevel?.let { "$it%" } ?: "Unknown")
        DeviceInfoRow("Messages relayed", (state.messagesReceived ?: 0).toString())
    }
}
