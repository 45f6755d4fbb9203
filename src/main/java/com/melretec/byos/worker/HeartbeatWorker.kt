package com.melretec.byos.worker

import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.melretec.byos.data.DevicePreferences
import com.melretec.byos.data.api.models.HeartbeatRequest
import com.melretec.byos.data.api.models.SimCardHeartbeat
import java.util.concurrent.TimeUnit
import unnamed.ServiceLocator

/**
 * WorkManager worker for device heartbeat.
 *
 * Constraints:
 * - Requires network connectivity
 * - Fails permanently if no valid device ID is given in the input data
 * - Uses exponential backoff starting at 30 seconds
 *
 * Self-perpetuating loop: After each successful heartbeat, the backend returns
 * the number of seconds until the next heartbeat. The app schedules the next worker
 * to run after that interval, creating an adaptive loop that respects
 * backend-specified intervals.
 *
 * Failure Handling:
 * - 401 Unauthorized: retry
 * - 403 Forbidden: device disabled (permanent failure)
 * - 404 Not Found: device deleted (permanent failure)
 * - Other codes: retry
 * - Exceptions: retry
 * - Max 3 retry attempts to prevent infinite retry loops
 */
class HeartbeatWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Builds one entry per registered SIM that has a non-blank number and a matching active
     * subscription, and drops the rest. A missing service or a denied permission gives an empty
     * list, which the caller sends as null.
     */
    private fun buildPerSimSignalStrength(
        registeredSims: List<DevicePreferences.RegisteredSim>
    ): List<SimCardHeartbeat> {
        if (registeredSims.isEmpty()) {
            return emptyList()
        }
        val subscriptionManager = try {
            applicationContext.getSystemService(SubscriptionManager::class.java)
                ?: return emptyList()
        } catch (e: Exception) {
            return emptyList()
        }
        val activeSubscriptions = try {
            subscriptionManager.activeSubscriptionInfoList ?: emptyList()
        } catch (e: SecurityException) {
            return emptyList()
        }
        return registeredSims.mapNotNull { sim ->
            // Skip SIMs without a phone number.
            val target = sim.phoneNumber?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // A subscription matches when its 1-based slot equals the SIM's slot,
            // or else when its phone number equals the SIM's number.
            val info = activeSubscriptions.firstOrNull { subscription ->
                if (sim.simSlot != null && subscription.simSlotIndex + 1 == sim.simSlot) {
                    true
                } else {
                    // The number lookup runs only when the slot is unknown or differs. A read
                    // denied by permission yields null, which never equals the non-blank target.
                    val number = try {
                        // From API 33, getPhoneNumber replaces the deprecated
                        // SubscriptionInfo.number.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            subscriptionManager.getPhoneNumber(subscription.subscriptionId)
                        } else {
                            subscription.number
                        }
                    } catch (e: SecurityException) {
                        null
                    }
                    number == target
                }
            } ?: return@mapNotNull null
            // SignalStrength is per TelephonyManager instance — must make one
            // scoped to this SIM's subscription ID.
            val subTelephony = applicationContext.getSystemService(TelephonyManager::class.java)
                .createForSubscriptionId(info.subscriptionId)
            // SignalStrength.getLevel() is API 28+; on older APIs report 0.
            val signalLevel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLevel returns 0 to 4, so multiplying by 25 maps it onto 0 to 100; level 3
                // gives 75. A null SignalStrength counts as level 0.
                val rawLevel = subTelephony.signalStrength?.level ?: 0
                rawLevel * 25
            } else {
                0
            }
            SimCardHeartbeat(phoneNumber = target, signalStrength = signalLevel)
        }
    }

    /**
     * One run sends one heartbeat. Only a successful response with a body schedules the next run,
     * so any failure or give-up ends the loop until scheduleNext is called again.
     */
    override suspend fun doWork(): Result {
        val attempt = runAttemptCount
        // runAttemptCount starts at 0, so runs 0, 1 and 2 proceed. The fourth run fails without
        // any network call.
        if (attempt >= MAX_RETRY_ATTEMPTS) {
            Log.w(TAG, "Max retry attempts ($MAX_RETRY_ATTEMPTS) reached - giving up")
            return Result.failure()
        }

        // -1 is the default for a missing key, so both an absent ID and an explicit -1 are
        // rejected.
        val deviceId = inputData.getInt("deviceId", -1)

        if (deviceId == -1) {
            Log.e(TAG, "Invalid device ID in input data")
            return Result.failure()
        }

        // Collect device metrics
        try {
            // Battery level
            val batteryManager = applicationContext.getSystemService(BatteryManager::class.java)
            val batteryPercent = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

            // Per-SIM signal strength: one entry per registered SIM whose phone
            // number or slot could be matched to an active subscription.
            val settings = DevicePreferences(applicationContext)
            val perSimSignal = buildPerSimSignalStrength(settings.registeredSims)

            // Top-level signal strength of the default subscription; 0 below API 28.
            val signalStrength = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // This uses the default TelephonyManager rather than a per-subscription one.
                val telephonyManager = applicationContext.getSystemService(TelephonyManager::class.java)
                val level = telephonyManager.signalStrength?.level ?: 0
                level * 25
            } else {
                0
            }

            // Build heartbeat request. An empty per-SIM list is sent as null.
            val heartbeatRequest = HeartbeatRequest(
                batteryLevel = batteryPercent,
                signalStrength = signalStrength,
                simCards = perSimSignal.ifEmpty { null },
                fcmToken = settings.prefs.getString("fcm_token", null),
                analyticsConsent = settings.analyticsConsent
            )

            // Make API call
            val service = ServiceLocator.apiService(applicationContext)
            val response = service.sendHeartbeat(deviceId, heartbeatRequest)

            return when {
                response.isSuccessful -> {
                    val body = response.body()
                    if (body != null) {
                        // The backend's interval becomes the next run's initial delay; 300
                        // schedules a heartbeat five minutes later.
                        scheduleNext(applicationContext, deviceId, body.nextHeartbeatIn)
                        Result.success()
                    } else {
                        Log.w(TAG, "Heartbeat response body null - retrying")
                        // Without a body there is no interval to schedule with. The retry counts
                        // toward MAX_RETRY_ATTEMPTS.
                        Result.retry()
                    }
                }

                response.code() == 401 -> {
                    Log.w(TAG, "Heartbeat 401 Unauthorized - retrying after token refresh")
                    Result.retry()
                }

                // 403 and 404 schedule nothing, so the loop stops for good.
                response.code() == 403 -> {
                    Log.e(TAG, "Heartbeat 403 Forbidden - device disabled")
                    Result.failure()
                }

                response.code() == 404 -> {
                    Log.e(TAG, "Heartbeat 404 Not Found - device deleted")
                    Result.failure()
                }

                else -> {
                    Log.w(TAG, "Heartbeat failed with code ${response.code()} - retrying")
                    Result.retry()
                }
            }
        } catch (e: Exception) {
            // Exceptions from collecting metrics are retried the same way as network errors.
            Log.e(TAG, "Heartbeat exception: ${e.message}", e)
            return Result.retry()
        }
    }

    companion object {
        private const val TAG = "HeartbeatWorker"
        private const val UNIQUE_WORK_NAME = "heartbeat"
        private const val MAX_RETRY_ATTEMPTS = 3

        /**
         * Retries back off exponentially from 30 seconds: 30, 60, then 120 seconds.
         */
        fun scheduleNext(
            context: Context,
            deviceId: Int,
            delaySeconds: Int
        ) {
            // The "deviceId" key must match the one doWork reads, or the next run fails
            // permanently.
            val request = OneTimeWorkRequestBuilder<HeartbeatWorker>()
                .setInputData(
                    workDataOf(
                        "deviceId" to deviceId
                    )
                )
                .setInitialDelay(delaySeconds.toLong(), TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30L,
                    TimeUnit.SECONDS
                )
                .build()

            // REPLACE keeps a single heartbeat under UNIQUE_WORK_NAME. Any pending one under that
            // name gives way to this request.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    UNIQUE_WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    request
                )
        }
    }
}
