/*
 * Renders a padded privacy card: a heading, then a row pairing a two-line explanation with a
 * switch. The switch shows state.isPrivacyEnabled and passes each toggle straight to the view
 * model's setPurposeConsent, so what it displays changes only when new state arrives.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melretec.byos.ui.screens.settings.SettingsViewModel

@Composable
internal fun ColumnScope.SettingsPrivacyCard(
    state: SettingsLoaded,
    viewModel: SettingsViewModel
) = Column(modifier = Modifier.padding(16.dp)) {
    Text("Privacy & Analytics", style = MaterialTheme.typography.titleMedium)
    Spacer(modifier = Modifier.height(8.dp))
    Row(modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text all the width the switch leaves, so long descriptions wrap
        // instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text("Analytics & crash reporting", style = MaterialTheme.typography.bodyMedium)
            Text("Help improve MelreTec by sharing anonymous usage data and crash reports",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The method reference receives the switch's new checked value as its Boolean argument.
        Switch(checked = state.isPrivacyEnabled, onCheckedChange = viewModel::setPurposeConsent)
    }
}
