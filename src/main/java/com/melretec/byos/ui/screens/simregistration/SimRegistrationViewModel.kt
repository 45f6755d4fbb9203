/*
 * Runs the SIM registration flow. On creation it lists the device's active subscriptions as
 * SimCandidate values. It then registers the device with them, drives sending and resending of
 * verification codes, and finally marks setup finalized and schedules the heartbeat worker. Three
 * flows are exposed: the registration state (typed Any, starting at SimRegistrationIdle), the
 * detected SIMs, and the device model text. Sending and resending act only once the registration
 * state is a SimRegistrationUiState, and registerSims and sendCodesAndPoll receive the view model
 * itself.
 */
package com.melretec.byos.ui.screens.simregistration

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import com.melretec.byos.worker.HeartbeatWorker
import unnamed.DeviceRegistrar
import unnamed.NetworkMonitor
import unnamed.ServiceLocator
import unnamed.SimCandidate
import unnamed.SimRegistrationIdle
import unnamed.SimRegistrationUiState
import unnamed.registerSims
import unnamed.resendVerificationCode
import unnamed.sendCodesAndPoll

@SuppressLint("StaticFieldLeak")
class SimRegistrationViewModel(val context: Context) : ViewModel() {
    private val unauthorizedHandler = ServiceLocator.unauthorizedHandler(context)
    private val apiService = ServiceLocator.apiService(context)
    /**
     * The registrar shares the same unauthorized handler and API service. Its preferences are what
     * completeRegistration finalizes.
     */
    val registrar = DeviceRegistrar(apiService, ServiceLocator.settingsRepository(context), unauthorizedHandler)
    val simState = MutableStateFlow<Any>(SimRegistrationIdle)
    val simStateFlow = simState.asStateFlow()

    val subscriptionState = MutableStateFlow<List<SimCandidate>>(emptyList())
    val subscriptionFlow = subscriptionState.asStateFlow()

    private val deviceModelState = MutableStateFlow("${Build.MANUFACTURER} ${Build.MODEL}")
    val deviceModelFlow = deviceModelState.asStateFlow()

    var job: Job? = null
    val networkMonitor = NetworkMonitor(context)

    init {
        // Runs synchronously in the constructor, so the SIM list is filled before anything can
        // collect it.
        loadSimCards()
    }

    fun loadSimCards() {
        try {
            val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)
            // A missing service or a null list yields no candidates rather than an error.
            val subList = subscriptionManager?.activeSubscriptionInfoList ?: emptyList()
            
            val candidates = subList.map { subscriptionInfo ->
                val phoneNumber = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Android 13+ (API 33+): Use SubscriptionManager.getPhoneNumber()
                        val number = subscriptionManager?.getPhoneNumber(subscriptionInfo.subscriptionId)
                        // A blank number becomes null, the same as a missing one.
                        if (number.isNullOrBlank()) null else number
                    } else {
                        // Android 12 and below: Use SubscriptionInfo.number
                        val number = subscriptionInfo.number
                        if (number.isNullOrBlank()) null else number
                    }
                } catch (e: SecurityException) {
                    // Lacking permission to read the number only drops the number; the SIM is
                    // still listed.
                    null
                }
                
                SimCandidate(
                    subscriptionId = subscriptionInfo.subscriptionId,
                    simSlot = subscriptionInfo.simSlotIndex + 1, // Convert 0-based to 1-based
                    carrierName = subscriptionInfo.carrierName?.toString() ?: "Unknown Carrier",
                    phoneNumber = phoneNumber,
                    isActive = true, // All subscriptions from getActiveSubscriptionInfoList are active
                )
            }
            
            subscriptionState.value = candidates
        } catch (e: SecurityException) {
            // Missing permission to list subscriptions empties the list instead of failing
            // construction.
            Log.w("SimRegistration", "No permission to list subscriptions: ${e.message}")
            // No permission to read subscriptions
            subscriptionState.value = emptyList()
        } catch (e: Exception) {
            Log.e("SimRegistration", "Failed to detect SIM cards: ${e.message}", e)
            // Fallback to empty list if detection fails
            subscriptionState.value = emptyList()
        }
    }

    fun sendVerificationCodes() {
        // While the state is not a SimRegistrationUiState, for example still Idle, the call does
        // nothing.
        val state = simState.value as? SimRegistrationUiState ?: return
        viewModelScope.launch {
            sendCodesAndPoll(state, this@SimRegistrationViewModel)
        }
    }

    /** Registers the device with every SIM found, then sends their verification codes. */
    fun register(deviceName: String) {
        viewModelScope.launch {
            // registerSims runs to completion first. sendVerificationCodes then reads whatever
            // state it left and launches its own coroutine.
            registerSims(this@SimRegistrationViewModel, subscriptionState.value, deviceName)
            sendVerificationCodes()
        }
    }

    fun resend(simCardId: Int) {
        val state = simState.value as? SimRegistrationUiState ?: return
        viewModelScope.launch { resendVerificationCode(simCardId, state) }
    }

    /** Marks the registration final and starts the heartbeat loop. */
    fun completeRegistration() {
        val preferences = registrar.preferences
        preferences.isFinalized = true
        // The finalized flag is set regardless, but the heartbeat is scheduled only when a device
        // id is stored.
        preferences.getDeviceId()?.let { HeartbeatWorker.scheduleNext(context, it, 0) }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels any job left in this field when the view model is discarded.
        job?.cancel()
        job = null
    }
}
