/*
 * Runs a foreground service that keeps the CPU awake and periodically reports device status
 * (battery, signal level, Doze state, per-SIM signal, push token, consent) to a backend. onCreate
 * posts the ongoing notification, takes a partial wake lock and starts a coroutine loop on an IO
 * scope. Each loop pass reads the device id from preferences and calls sendHeartbeat, whose
 * server-supplied interval sets the delay before the next pass. onDestroy cancels that scope
 * before releasing the wake lock, so the loop cannot take a new lock afterwards.
 */
package com.melretec.byos.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melretec.byos.MainActivity
import com.melretec.byos.data.DevicePreferences
import com.melretec.byos.data.api.models.HeartbeatRequest
import com.melretec.byos.data.api.models.SimCardHeartbeat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import unnamed.ServiceLocator

class RelayService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the IO dispatcher suits
     * the blocking system and network calls; onDestroy cancels the scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground, because on Android O and later a
        // notification posted to a missing channel is not shown.
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, createNotification())
        acquireWakeLock()
        startHeartbeatLoop()
        // Track service start
        FirebaseAnalytics.getInstance(applicationContext).logEvent("relay_started", Bundle())
        // Crashlytics custom keys for context
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("relay_service_running", true.toString())
            val prefs = DevicePreferences(applicationContext)
            val simCount = prefs.registeredSims.size.toString()
            crashlytics.setCustomKey("active_sim_count", simCount)
        } catch (_: Exception) {
            // Telemetry is best-effort
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is ignored; START_STICKY asks the system to recreate the service after it is
        // killed, which reruns onCreate and restarts the loop.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
        releaseWakeLock()
        // Track service stop
        FirebaseAnalytics.getInstance(applicationContext).logEvent("relay_stopped", Bundle())
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("relay_service_running", false.toString())
        } catch (_: Exception) {
            // Telemetry is best-effort
        }
    }

    // Builds a signal reading for each registered SIM that matches an active subscription
    private fun buildPerSimSignalStrength(
        savedSims: List<DevicePreferences.RegisteredSim>
    ): List<SimCardHeartbeat> {
        if (savedSims.isEmpty()) return emptyList()

        val subscriptionManager = try {
            getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
        } catch (e: Exception) {
            null
        } ?: return emptyList()

        // Reading active subscriptions needs phone-state permission; without it the method returns
        // nothing, so the request carries no per-SIM data.
        val subscriptions = try {
            subscriptionManager.activeSubscriptionInfoList ?: emptyList()
        } catch (e: SecurityException) {
            return emptyList()
        }

        val result = mutableListOf<SimCardHeartbeat>()
        for (savedSim in savedSims) {
            // Saved SIMs with a null or blank phone number are skipped entirely.
            val phone = savedSim.phoneNumber?.takeIf { it.isNotBlank() } ?: continue

            // A subscription matches by slot or by phone number, whichever comes first
            val subscription = subscriptions.find { info ->
                if (savedSim.simSlot != null && info.simSlotIndex + 1 == savedSim.simSlot) return@find true
                // Saved slots are 1-based while simSlotIndex is 0-based, so saved slot 2 matches
                // index 1. The number comparison is exact string equality, and a SecurityException
                // gives null, which never matches.
                val infoPhone = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        subscriptionManager.getPhoneNumber(info.subscriptionId)
                    } else {
                        @Suppress("DEPRECATION") info.number
                    }
                } catch (e: SecurityException) { null }
                infoPhone == phone
            } ?: continue

            // Scoping the manager to the subscription makes the signal reading below belong to
            // that SIM rather than to the default one.
            val telephonyManager = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                .createForSubscriptionId(subscription.subscriptionId)

            var signal = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Level runs 0 to 4, so multiplying by 25 gives 0 to 100; level 3 reports 75.
                // Below Android P, or with no reading, the value stays 0.
                telephonyManager.signalStrength?.let { signal = it.level * 25 }
            }

            result.add(SimCardHeartbeat(phoneNumber = phone, signalStrength = signal))
        }
        return result
    }

    private fun createNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity; on Android 12 and later a PendingIntent
        // must declare its mutability, hence FLAG_IMMUTABLE.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("MelreTec Active")
            .setContentText("Forwarding incoming SMS messages")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun createNotificationChannel() {
        // Low importance keeps the ongoing notification silent; repeated creation with the same id
        // does not add a second channel.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "SMS Relay Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps SMS relay running in background"
            setShowBadge(false)
        }
        
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun acquireWakeLock() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The lock is acquired without a timeout, so it stays held until releaseWakeLock runs.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "MelreTec::Heartbeat"
        ).apply { acquire() }
    }

    private fun releaseWakeLock() {
        // The isHeld check avoids the exception thrown when releasing a lock that is not held.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    // Heartbeat loop that also renews the wake lock when it was lost
    private fun startHeartbeatLoop() {
        serviceScope.launch {
            while (true) {
                // Sampled before the heartbeat; a lock found not held is replaced after the
                // request finishes.
                val heldBefore = wakeLock?.isHeld == true
                // Preferences are reread each pass, so a device id stored after the service starts
                // is picked up.
                val prefs = DevicePreferences(applicationContext)
                val deviceId = prefs.getDeviceId()
                // Default of 60 seconds, kept when sendHeartbeat throws.
                var interval = 60
                // Without a device id nothing is sent and the wake lock check is skipped; the loop
                // retries in 60 seconds.
                if (deviceId == null) {
                    delay(60_000)
                    continue
                }

                try {
                    // Any failure is logged and recorded, and the loop keeps running; a
                    // cancellation ends it.
                    interval = sendHeartbeat(deviceId, prefs)
                } catch (e: Exception) {
                    // CancellationException is itself an Exception, so it must be rethrown or the
                    // loop would swallow cancellation and keep running.
                    if (e is CancellationException) throw e
                    Log.e("RelayService", "Heartbeat failed: ${e.message}", e)
                    try { FirebaseCrashlytics.getInstance().recordException(e) } catch (_: Exception) {}
                }

                // Not after destroy: a lock taken then would never be released.
                if (!heldBefore && isActive) {
                    Log.w("RelayService", "Wake lock not held! Re-acquiring...")
                    // Releasing first drops the stale reference before a fresh lock replaces it.
                    releaseWakeLock()
                    acquireWakeLock()
                }
                // Seconds become milliseconds, so a server interval of 300 waits 300000 ms.
                delay(interval * 1000L)
            }
        }
    }

    // Sends device status and returns the next heartbeat interval in seconds
    private suspend fun sendHeartbeat(deviceId: Int, prefs: DevicePreferences): Int {
        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

        val savedSims = prefs.registeredSims

        var signalStrength = 0
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Device-wide reading from the default subscription, sent alongside the per-SIM list.
            telephonyManager.signalStrength?.let { signalStrength = it.level * 25 }
        }

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val isDozing = powerManager.isDeviceIdleMode

        // An empty per-SIM list is sent as null rather than as an empty list.
        val simHeartbeats = buildPerSimSignalStrength(savedSims).ifEmpty { null }

        // The push token is read straight from the underlying shared preferences under the key
        // fcm_token.
        val request = HeartbeatRequest(
            batteryLevel = batteryLevel,
            signalStrength = signalStrength,
            simCards = simHeartbeats,
            isInDozeMode = isDozing,
            fcmToken = prefs.prefs.getString("fcm_token", null),
            analyticsConsent = prefs.analyticsConsent
        )

        val apiService = ServiceLocator.apiService(applicationContext)

        // Log HTTP failures
        val response = apiService.sendHeartbeat(deviceId, request)
        // A non-success status is only logged and does not throw; network exceptions do propagate
        // to the loop.
        if (!response.isSuccessful) {
            Log.w("RelayService", "Heartbeat HTTP ${response.code()}")
        }
        // A missing body or field falls back to 60 seconds.
        return response.body()?.nextHeartbeatIn ?: 60
    }

    companion object {
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "byos_relay_service"

        fun start(context: Context) {
            val intent = Intent(context, RelayService::class.java)
            // A service started this way must call startForeground promptly, which onCreate does.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, RelayService::class.java)
            // Stopping the service leads to onDestroy, which cancels the loop and releases the
            // wake lock.
            context.stopService(intent)
        }
    }
}
