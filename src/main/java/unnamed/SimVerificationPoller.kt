/*
 * Polls the device record every three seconds and copies each SIM slot's reported status and phone
 * number into the registration state. The loop ends when the state is no longer
 * SimRegistrationUiState, or after five minutes, when it sets a timeout message. It also ends once
 * every slot is active: the cards are saved and the state becomes VerificationComplete. Failed
 * polls are only logged, and the next pass retries.
 */
package unnamed

import android.util.Log
import com.melretec.byos.ui.screens.simregistration.SimRegistrationViewModel
import kotlinx.coroutines.delay

internal suspend fun pollSimVerification(viewModel: SimRegistrationViewModel) {
    val pollStartTime = System.currentTimeMillis()
    val pollTimeoutMs = 5 * 60_000L // 5 minutes max
    while (true) {
        delay(3000)
        // Any other state, including the VerificationComplete set below, ends the loop on the
        // following pass, after one more 3 s delay.
        val current = viewModel.simState.value as? SimRegistrationUiState ?: break

        // Give up after the timeout
        val elapsed = System.currentTimeMillis() - pollStartTime
        // Checked after the delay, so the request in the pass where elapsed reaches 301,500 ms is
        // skipped.
        if (elapsed > pollTimeoutMs) {
            viewModel.simState.value = current.copy(
                errorMessage = "Verification timed out. Tap Resend or Continue with verified SIMs."
            )
            break
        }

        val pollResult = ApiCallHelper.safeCall { viewModel.registrar.apiService.getDevice(current.targetDeviceId) }

        pollResult.onSuccess { device ->
            device.simCards?.let { cards ->
                val updatedSlots = current.slots.map { slot ->
                    val match = cards.firstOrNull { it.id == slot.id }
                    // Slots the server didn't return, and null fields, keep their previous values.
                    if (match != null) {
                        slot.copy(
                            status = match.status ?: slot.status,
                            phoneNumber = match.phoneNumber ?: slot.phoneNumber
                        )
                    } else slot
                }
                // Re-read after the network call, because the state may have left registration in
                // the meantime.
                val latestState =
                    viewModel.simState.value as? SimRegistrationUiState ?: return@let
                viewModel.simState.value =
                    latestState.copy(slots = updatedSlots)

                // all() on an empty slot list is true, so a device with no slots completes on its
                // first successful poll.
                if (updatedSlots.all { it.status == "active" }) {
                    viewModel.registrar.saveSimCards(cards)
                    viewModel.simState.value = VerificationComplete
                }
            }
        }.onFailure { e ->
            Log.w("SimRegistration", "Polling failed: ${e.message}")
        }
    }
}
