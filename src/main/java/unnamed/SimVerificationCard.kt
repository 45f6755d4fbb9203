/*
 * Renders one SIM slot's verification state as Compose UI: a header with slot number and carrier,
 * a status indicator, and, while unverified, the code, an optional retry button and an optional
 * action that opens another app. The class only holds the values, and draw reads them on each
 * composition; the one thing it remembers is the click lambda for the action button. Because draw
 * is an extension on ColumnScope, it can only be called inside a Column's content block.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri

/**
 * Card content showing the verification state of a single SIM slot.
 */
class SimVerificationCard(
    val verified: Boolean,
    val hideAction: Boolean,
    val actionLabel: String?,
    val code: String,
    val context: Context,
    val failed: Boolean,
    val slotIndex: Int,
    val carrierName: String,
    val phoneNumber: String?,
    val onAction: (() -> Unit)?,
    val canRetry: Boolean,
) {

    @Composable
    fun ColumnScope.draw() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the text column take the row's free width, so long carrier names
                // wrap instead of pushing the status icon off the edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Slot $slotIndex — $carrierName",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Medium,
                    )
                    // The number appears only after verification and only when it is known;
                    // otherwise the header line stands alone.
                    if (verified && phoneNumber != null) {
                        Text(
                            text = phoneNumber,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                when {
                    // Order matters here: if verified and failed are both true, the check mark
                    // wins, and when neither is true the spinner shows that the check is still
                    // pending.
                    verified -> Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = "Verified",
                        modifier = Modifier.size(28.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    failed -> Icon(
                        imageVector = Icons.Filled.Warning,
                        contentDescription = "Send failed",
                        modifier = Modifier.size(28.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                    else -> CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.dp,
                    )
                }
            }
            // Everything below, including retry and the action button, disappears once the slot is
            // verified.
            if (!verified) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Code: $code",
                        style = MaterialTheme.typography.bodyMedium,
                        fontFamily = FontFamily.Monospace,
                    )
                    val retryHandler = onAction
                    // Retry needs a handler and either a failed send or canRetry, so with a null
                    // onAction no button appears even after a failure.
                    if (retryHandler != null && (failed || canRetry)) {
                        OutlinedButton(onClick = retryHandler) {
                            Text("Retry")
                        }
                    }
                }
                if (!hideAction && actionLabel != null) {
                    // The lambda is rebuilt only when the label, code or context changes; changes
                    // to the other fields reuse the remembered one.
                    val onTap = remember(actionLabel, code, context) {
                        {
                            // The exact label text picks the intent: "Set default SMS app" opens
                            // the default apps settings, and any other label opens an SMS composer
                            // with the code prefilled.
                            val intent = if (actionLabel == "Set default SMS app") {
                                Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS).apply {
                                    // Starting an activity from a context that is not an Activity
                                    // requires FLAG_ACTIVITY_NEW_TASK, so each intent here sets
                                    // it.
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                            } else {
                                // The "sms:" URI names no recipient, so the user fills in the
                                // address and only the body comes from the code.
                                Intent(Intent.ACTION_SENDTO, "sms:".toUri()).apply {
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    putExtra("sms_body", code)
                                }
                            }
                            // When no installed app can handle the intent, startActivity throws,
                            // and the general settings screen opens instead.
                            try {
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                // If SMS app not available, open general settings
                                val settings = Intent(Settings.ACTION_SETTINGS).apply {
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(settings)
                            }
                        }
                    }
                    TextButton(onClick = onTap) { Text(actionLabel) }
                }
            }
        }
    }
}
