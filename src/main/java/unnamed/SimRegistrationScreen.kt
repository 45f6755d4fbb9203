package unnamed

import android.telephony.SmsManager
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melretec.byos.ui.screens.simregistration.SimRegistrationViewModel
import kotlinx.coroutines.launch

/** A SIM of this phone that can be registered (slot 1-based). */
data class SimCandidate(
    val subscriptionId: Int,
    val simSlot: Int,
    val carrierName: String,
    val phoneNumber: String?,
    val isActive: Boolean,
)

/** One SIM card being verified: its server id, slot, code and how far its SMS got. */
data class SimSlotInfo(
    val id: Int,
    val simSlot: Int,
    val verificationCode: String,
    val status: String,
    val phoneNumber: String?,
    val sent: Boolean,
    val failed: Boolean,
)

/** Registered, with the SIMs being verified against the backend's number. */
data class SimRegistrationUiState(
    val targetDeviceId: Int,
    val coordinatorNumber: String,
    val slots: List<SimSlotInfo>,
    val errorMessage: String?,
)

data object SimRegistrationIdle
data object DeviceRegistrationIdle
class RegistrationLoading
data object RegistrationOffline
data class RegistrationFailed(val message: String)
data object RegistrationNoVerification
data object VerificationComplete

/** Sends each pending SIM's code by SMS from the subscription in its slot, then watches for the SIMs to become active. */
internal suspend fun sendCodesAndPoll(state: SimRegistrationUiState, viewModel: SimRegistrationViewModel) {
    val subscriptions = viewModel.subscriptionState.value
    val slots = state.slots.map { slot ->
        val subscription = subscriptions.firstOrNull { it.simSlot == slot.simSlot }
        val sent = subscription != null && try {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(subscription.subscriptionId)
                .sendTextMessage(state.coordinatorNumber, null, slot.verificationCode, null, null)
            true
        } catch (e: Exception) {
            Log.e("SimRegistration", "Failed to send SMS from slot ${slot.simSlot}: ${e.message}", e)
            false
        }
        slot.copy(sent = sent, failed = !sent)
    }
    viewModel.simState.value = state.copy(slots = slots)
    viewModel.job?.cancel()
    viewModel.job = viewModel.viewModelScope.launch { pollSimVerification(viewModel) }
}

@Composable
fun SimRegistrationScreen(onComplete: () -> Unit) {
    val context = LocalContext.current
    val viewModel: SimRegistrationViewModel = viewModel(
        factory = viewModelFactory { initializer { SimRegistrationViewModel(context.applicationContext) } },
    )
    val state by viewModel.simStateFlow.collectAsStateWithLifecycle()
    val candidates by viewModel.subscriptionFlow.collectAsStateWithLifecycle()
    val deviceModel by viewModel.deviceModelFlow.collectAsStateWithLifecycle()
    var deviceName by remember(deviceModel) { mutableStateOf(deviceModel) }
    val finish = {
        viewModel.completeRegistration()
        onComplete()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Register this phone", style = MaterialTheme.typography.headlineSmall)
        when (val current = state) {
            is SimRegistrationUiState -> {
                Text("Verifying your SIMs with ${current.coordinatorNumber}")
                current.slots.forEach { slot ->
                    val carrier = candidates.firstOrNull { it.simSlot == slot.simSlot }?.carrierName ?: "SIM"
                    Card(Modifier.fillMaxWidth()) {
                        with(
                            SimVerificationCard(
                                verified = slot.status == "active",
                                hideAction = !slot.failed,
                                actionLabel = "Send code manually",
                                code = slot.verificationCode,
                                context = context,
                                failed = slot.failed,
                                slotIndex = slot.simSlot,
                                carrierName = carrier,
                                phoneNumber = slot.phoneNumber,
                                onAction = { viewModel.resend(slot.id) },
                                canRetry = slot.sent,
                            )
                        ) { draw() }
                    }
                }
                current.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(onClick = finish, modifier = Modifier.fillMaxWidth()) { Text("Continue") }
            }
            VerificationComplete, RegistrationNoVerification -> {
                Text("Your SIMs are ready.")
                Button(onClick = finish, modifier = Modifier.fillMaxWidth()) { Text("Continue") }
            }
            is RegistrationLoading -> CircularProgressIndicator()
            else -> {
                candidates.forEach { Text("Slot ${it.simSlot} — ${it.carrierName}") }
                if (candidates.isEmpty()) Text("No SIM cards found. Grant phone permission and try again.")
                OutlinedTextField(
                    value = deviceName,
                    onValueChange = { deviceName = it },
                    label = { Text("Device name") },
                    modifier = Modifier.fillMaxWidth(),
                )
                when (current) {
                    RegistrationOffline -> Text("No internet connection.", color = MaterialTheme.colorScheme.error)
                    is RegistrationFailed -> Text(current.message, color = MaterialTheme.colorScheme.error)
                }
                Button(
                    onClick = { viewModel.register(deviceName) },
                    enabled = candidates.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Register") }
            }
        }
    }
}
