package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Messenger
import android.os.PowerManager
import android.os.Process
import android.util.Log
import android.view.InputEvent
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.firebase.sessions.SessionLifecycleService
import com.melretec.byos.data.api.models.DeviceRegistrationResponse
import com.melretec.byos.data.api.models.SimCardResponse
import com.melretec.byos.ui.screens.simregistration.SimRegistrationViewModel
import com.melretec.byos.ui.screens.simselect.SimManagementViewModel
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Refreshes the battery optimization flag once a second while the scope is active.
private suspend fun CoroutineScope.pollBatteryOptimization(
    context: Context,
    optimizationIgnored: MutableState<Boolean>,
) {
    // Cancelling the scope ends the loop at the next check or during the delay; the flag is
    // rewritten every second even when unchanged.
    while (isActive) {
        val powerManager =
            context.getSystemService(Context.POWER_SERVICE) as PowerManager
        optimizationIgnored.value = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        delay(1000)
    }
}

private suspend fun CoroutineScope.emitChannelFlow(
    collector: FlowCollector<Any?>,
    flow: xl,
) {
    collector.emitAll(flow.h(this))
}

private suspend fun handleDeviceCheckState(
    onDeviceReady: () -> Unit,
    onRegistrationNeeded: () -> Unit,
    deviceCheckState: State<DeviceCheckState>,
) {
    val state = deviceCheckState.value
    if (state is DeviceCheckResult) {
        val status = state.status
        // A ready result wins whatever its status; unknown statuses and non-result states do
        // nothing.
        if (state.isReady) {
            onDeviceReady()
        } else if (status == "device-deleted") {
            delay(2000)
            onRegistrationNeeded()
        } else if (status == "no-device") {
            onRegistrationNeeded()
        } else if (status == "pending-verification") {
            onRegistrationNeeded()
        }
    }
}

// Emits the current stored value, then follows the cached state updates.
private suspend fun FlowCollector<Any?>.emitDataStoreData(dataStore: z00) {
    // A state of type ed0 returns without emitting anything; only sz emits and then goes on to
    // follow updates.
    val state: e72 = withContext(dataStore.q.coroutineContext, h00(dataStore, null, 2))
    if (state is sz) {
        emit(state.b)
    } else {
        if (state is xf2) {
            throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
        }
        if (state is iq1) {
            throw state.b
        }
        if (state is ed0) {
            return
        }
    }
    val cachedStates = dataStore.v.p as h72
    val started = mf0(0, h00(dataStore, null, 0), cachedStates)
    val bounded = rf0(started, i00(2, 0, null), 1)
    val afterCurrent = rf0(bounded, j00(state, null, 0), 0)
    val values = n00(afterCurrent)
    val updates = kf0(values, k00(dataStore, null))
    emitAll(updates)
}

// Queues an update message on the store's actor and waits for its result.
private suspend fun CoroutineScope.updateDataStore(
    dataStore: z00,
    transform: suspend (Any?) -> Any?,
): Any? {
    val ack = up(true)
    ack.G(null)
    val update = g81(transform, ack, dataStore.v.U(), this.coroutineContext)
    val actor = dataStore.z
    val sendResult = (actor.r as bi).g(update)
    // A failed send throws here, before any worker is launched, so the caller never waits on an
    // ack that cannot complete.
    if (sendResult is em) {
        throw sendResult.a ?: no("Channel was closed normally")
    }
    if (sendResult is fm) {
        throw IllegalStateException("Check failed.")
    }
    // Only the send that finds the pending count at zero launches the actor's worker; later sends
    // are picked up by the worker already running.
    if (((actor.s as iu).p as AtomicInteger).getAndIncrement() == 0) {
        (actor.p as CoroutineScope).launch(block = wl(actor, null, 13))
    }
    // Suspends until the queued update completes the ack, and returns its result.
    return ack.U()
}

private suspend fun startSessionLifecycle(
    sessions: de0,
    backgroundContext: ov,
    binder: o02,
) {
    val settings = sessions.b
    val subscribers = ie0.a.b()
    // Nothing is bound when no subscriber's check returns true.
    if (subscribers.values.none { (it as lw).a.a() }) {
        return
    }
    settings.b()
    // Falls back to the second source, then to true, when neither gives a value.
    val enabled = settings.a.e() ?: settings.b.a() ?: true
    if (enabled) {
        val client = uz1(backgroundContext)
        val messenger = Messenger(s4(backgroundContext))
        val connection = client.s as m02
        val context = binder.a
        val intent = Intent(context, SessionLifecycleService::class.java)
        intent.action = Process.myPid().toString()
        intent.putExtra("ClientCallbackMessenger", messenger)
        intent.setPackage(context.packageName)
        val bound = try {
            context.bindService(intent, connection, 65)
        } catch (e: SecurityException) {
            Log.w("LifecycleServiceBinder", "Failed to bind session lifecycle service to application.", e)
            false
        }
        // A false result from bindService still needs unbindService to release the connection; an
        // unregistered connection throws IllegalArgumentException, which is only logged.
        if (!bound) {
            try {
                context.unbindService(connection)
            } catch (e: IllegalArgumentException) {
                Log.w("LifecycleServiceBinder", "Session lifecycle service binding failed.", e)
            }
        }
        s02.q = client
        if (s02.p) {
            s02.p = false
            client.w(1)
        }
        val app = sessions.a
        val listener = zd0(1)
        app.a()
        app.j.add(listener)
    }
}

private suspend fun registerAttributionSource(
    manager: t61,
    attributionSource: Uri,
    inputEvent: InputEvent,
) {
    manager.a.f(attributionSource, inputEvent)
}

private suspend fun seekToPreviousEntry(
    transitionState: SeekableTransitionState<qb1>,
    backStack: State<List<qb1>>,
    progress: MutableFloatState,
) {
    // Needs at least two entries; with three, the seek target is index 1.
    if (backStack.value.size > 1) {
        val previous = backStack.value[backStack.value.size - 2]
        transitionState.seekTo(progress.floatValue, previous)
    }
}

private suspend fun collectBackProgress(
    onBack: suspend (kf0) -> Any?,
    backInstance: ex2,
) {
    val completed = zq1()
    val channel = backInstance.p as bi
    val progress = kf0(vl(channel, true), mg1(completed, null))
    onBack(progress)
    // onBack must collect the progress flow before returning, otherwise this throws.
    if (!completed.o) {
        throw IllegalStateException("You must collect the progress flow")
    }
}

private suspend fun registerSims(
    viewModel: SimRegistrationViewModel,
    sims: ArrayList<SimSlot>,
    deviceName: String,
) {
    val uiState = viewModel._uiState
    uiState.value = RegistrationLoading()
    // Only slot indexes are sent, in the order of the list.
    val simSlots = sims.map { it.slotIndex }
    val deviceId = viewModel.deviceRepository.getDeviceId(viewModel.context)
    val result = viewModel.deviceRepository.registerDevice(viewModel.context, simSlots, deviceName, deviceId)
    val error = result.exceptionOrNull()
    if (error != null) {
        // When the device is offline, the offline state replaces any error message.
        if (!viewModel.connectivity.isConnected()) {
            uiState.value = RegistrationOffline
        } else {
            val message = if (error is ApiException) {
                apiErrorMessage(error.error)
            } else {
                error.message ?: "Registration failed"
            }
            uiState.value = RegistrationFailed(message)
        }
    } else {
        val response: DeviceRegistrationResponse? = result.getOrNull()
        // A success with a null body leaves the loading state showing.
        if (response != null) {
            val twilioNumber = response.twilioNumber
            val simCards = response.simCards
            // A missing number, or a null or empty card list, means nothing needs verifying.
            if (twilioNumber != null && simCards != null && !simCards.isEmpty()) {
                // Only SIMs that came back with a verification code still need verifying.
                val pendingSims = simCards.mapNotNull { card: SimCardResponse ->
                    val verificationCode = card.verificationCode
                    if (verificationCode == null) {
                        null
                    } else {
                        // A missing slot becomes 0 and a missing status becomes "pending".
                        SimVerification(
                            card.id,
                            card.simSlot ?: 0,
                            verificationCode,
                            card.status ?: "pending",
                            card.phoneNumber,
                            false,
                            false,
                        )
                    }
                }
                if (pendingSims.isEmpty()) {
                    uiState.value = RegistrationNoVerification
                } else {
                    uiState.value = RegistrationPending(response.id, twilioNumber, pendingSims, null)
                }
            } else {
                uiState.value = RegistrationNoVerification
            }
        }
    }
}

private suspend fun showSimManagementMessage(
    snackbarHostState: SnackbarHostState,
    viewModel: SimManagementViewModel,
    uiState: State<SimManagementState>,
) {
    val state = uiState.value
    if (state !is SimManagementLoaded) {
        return
    }
    // A loaded state with no message shows nothing.
    val message = state.message ?: return
    snackbarHostState.showSnackbar(message)
    // Clear the message once it has been shown.
    val stateFlow = viewModel._uiState
    // Re-read after showSnackbar, which suspends until the snackbar is dismissed; copying the
    // current state keeps any update made meanwhile and clears only the message.
    val current = stateFlow.value
    if (current is SimManagementLoaded) {
        stateFlow.value = current.copy(message = null)
    }
}
