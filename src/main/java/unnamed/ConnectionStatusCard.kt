/*
 * Draws a full-width status row inside a Column: a large icon, two lines of text about the
 * connection and the relay, and a retry button shown only while disconnected. The icon, its tint
 * and the button follow the connected parameter, while both texts read relayState instead. Each
 * source is shown as given, so the icon and the first line can differ. onClick is invoked only by
 * the retry button, so it does nothing while connected.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ConnectionStatusCard(
    connected: Boolean,
    onClick: () -> Unit,
    relayState: DashboardState
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // With a null contentDescription the icon is decorative, and accessibility services
        // announce the status through the texts instead.
        Icon(
            if (connected) Icons.Filled.CheckCircle else Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = if (connected)
                MaterialTheme.colorScheme.onPrimaryContainer
            else
                MaterialTheme.colorScheme.onErrorContainer
        )
        // weight here resolves to the enclosing Row's scope. The text column takes whatever width
        // is left after the 48 dp icon and the optional button, so long text wraps instead of
        // pushing the button out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = if (relayState.isConnected) "Connected" else "Offline",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // isActive is read independently of isConnected, so the paused text can appear even
            // while the first line says Connected.
            Text(
                text = if (relayState.isActive) "Relay active" else "Relay paused (disabled by server)",
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The button is left out rather than disabled, so the text column widens by one button
        // width when connected.
        if (!connected) {
            IconButton(onClick = onClick) {
                Icon(
                    Icons.Default.Refresh,
                    contentDescription = "Retry",
                    tint = MaterialTheme.colorScheme.onErrorContainer
                )
            }
        }
    }
}
