package com.melretec.byos.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.melretec.byos.data.api.models.SmsSubmission
import com.google.firebase.crashlytics.FirebaseCrashlytics
import unnamed.ServiceLocator

/**
 * WorkManager worker for SMS submission to backend with production retry behavior.
 *
 * Failure Handling:
 * - 202 Accepted: success
 * - 401 Unauthorized: retry
 * - 403 Forbidden: device disabled or validation failed (permanent failure)
 * - 404 Not Found: device deleted (permanent failure)
 * - Other codes: retry
 * - Exceptions: reported as non-fatal and retried
 * - Max 5 retry attempts to prevent infinite retry loops
 */
class SmsSubmitWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * The device ID comes from stored preferences rather than input data, so each run reads the
     * current value.
     */
    override suspend fun doWork(): Result {
        val attempt = runAttemptCount
        // runAttemptCount starts at 0, so runs 0 through 4 proceed and the sixth run fails without
        // sending.
        if (attempt >= MAX_RETRY_ATTEMPTS) {
            Log.e(TAG, "Max retry attempts ($MAX_RETRY_ATTEMPTS) reached. Giving up.")
            return Result.failure()
        }
        
        // Check if device is registered
        val prefs = applicationContext.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        // -1 is the default for a missing key, so an absent ID fails permanently.
        val deviceId = prefs.getInt("device_id", -1)

        if (deviceId == -1) {
            Log.e(TAG, "Device ID not found. Cannot submit SMS. Device may not be registered.")
            return Result.failure()
        }

        // Get message data from input
        val from = inputData.getString("from") ?: run {
            // Missing required fields fail permanently, since a retry gets the same input data.
            Log.e(TAG, "Missing 'from' field in input data")
            return Result.failure()
        }
        val body = inputData.getString("body") ?: run {
            Log.e(TAG, "Missing 'body' field in input data")
            return Result.failure()
        }
        val messageId = inputData.getString("messageId") ?: run {
            Log.e(TAG, "Missing 'messageId' field in input data")
            return Result.failure()
        }
        // receivedAt is optional and is sent as null when absent.
        val receivedAt = inputData.getString("receivedAt")
        // Optional SIM attribution of the receiving SIM.
        val receivingNumber = inputData.getString("receivingNumber")
        // The SIM slot is 1-based; a missing or non-positive slot is
        // omitted rather than sent as an invalid value.
        val simSlotForWire = inputData.getInt("simSlot", -1).takeIf { it > 0 }

        val request = SmsSubmission(
            from = from,
            body = body,
            messageId = messageId,
            receivedAt = receivedAt,
            simSlot = simSlotForWire,
            receivingNumber = receivingNumber
        )

        try {
            val service = ServiceLocator.apiService(applicationContext)
            val response = service.submitMessage(deviceId, request)

            // Only 202 counts as success. Any other code, including 200, takes the else branch and
            // is retried.
            return when (response.code()) {
                202 -> {
                    Result.success()
                }
                401 -> {
                    Log.w(TAG, "Unauthorized (401). Will retry with token refresh: messageId=$messageId")
                    Result.retry()
                }
                403 -> {
                    Log.e(TAG, "Forbidden (403). Device may be disabled or validation failed: messageId=$messageId")
                    Result.failure()
                }
                404 -> {
                    Log.e(TAG, "Not Found (404). Device no longer exists: messageId=$messageId")
                    Result.failure()
                }
                else -> {
                    Log.w(TAG, "API error ${response.code()}: ${response.message()}. Will retry: messageId=$messageId")
                    Result.retry()
                }
            }
        } catch (e: Exception) {
            // Any exception on the HTTP path is reported and retried.
            Log.e(TAG, "Exception submitting SMS (attempt ${attempt + 1}). Will retry: messageId=$messageId", e)
            // Reporting has its own try so that a failure there cannot replace the retry result.
            try {
                FirebaseCrashlytics.getInstance().recordException(e)
            } catch (reportError: Exception) {
                // Reporting is best effort.
            }
            return Result.retry()
        }
    }
    
    companion object {
        private const val TAG = "SmsSubmitWorker"
        /** Maximum retry attempts before giving up */
        const val MAX_RETRY_ATTEMPTS = 5
    }
}
