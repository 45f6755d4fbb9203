/*
 * Renders a dashboard card that lists SIM cards from a DashboardState: a bold title, then either
 * one row per SIM or, when the list is empty, two fallback rows built from the state's top-level
 * phone number and signal strength. Each SIM row puts the number and slot/status on the left and
 * the signal percentage on the right. Missing values are shown as placeholder text rather than
 * leaving the field out.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class SimCardsCardContent(private val state: DashboardState) : CardContent {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("SIM Cards", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (state.sims.isEmpty()) {
                // Fallback to top-level info when there are no SIM entries
                DeviceInfoRow("Phone Number", state.phoneNumber ?: "—")
                // A present value gets a percent sign appended, so 72 becomes "72%". Null shows
                // "Unknown" here, while a per-SIM row shows "—".
                DeviceInfoRow("Signal Strength", state.signalStrength?.let { "$it%" } ?: "Unknown")
            } else {
                // Emits one Row per SIM entry, in the list's order.
                state.sims.forEach { sim ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // A SIM with no phone number shows "Pending" rather than a dash.
                            Text(
                                text = sim.phoneNumber ?: "Pending",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium,
                            )
                            // Slot 1 with isActive true reads "Slot 1 — Active". A null slot
                            // prints "?" in place of the number.
                            Text(
                                text = "Slot ${sim.simSlot ?: "?"} — ${if (sim.isActive) "Active" else "Inactive"}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // SpaceBetween on the parent Row pushes this text to the right edge. Null
                        // signal shows "—", and 55 shows "55%".
                        Text(
                            text = sim.signalStrength?.let { "$it%" } ?: "—",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
