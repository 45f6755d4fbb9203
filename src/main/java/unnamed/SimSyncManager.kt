package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.util.Log
import com.melretec.byos.data.DevicePreferences
import com.melretec.byos.data.api.ByosApiService
import kotlinx.coroutines.CancellationException

/**
 * Detects when SIM cards change and deactivates stale entries on the server.
 *
 * Compares the current active subscriptions (from SubscriptionManager) against
 * the locally registered SIM cards (from the device preferences). Any registered SIM
 * whose slot no longer appears in the active subscription list is considered stale
 * and gets deactivated server-side.
 */
class SimSyncManager(
    private val apiService: ByosApiService,
    private val devicePrefs: DevicePreferences,
) {
    companion object {
        private const val TAG = "SimSyncManager"

        /**
         * Returns the current active subscriptions via SubscriptionManager, an empty
         * list when there is none, or null when the permission to read them is missing.
         */
        @SuppressLint("MissingPermission")
        fun getSubscriptions(context: Context): List<SimSubscriptionInfo>? {
            try {
                val subMgr = context.getSystemService(SubscriptionManager::class.java)
                    ?: return emptyList()
                val list = subMgr.activeSubscriptionInfoList ?: return emptyList()
                return list.map { info ->
                    // The number is optional; reading it may be denied separately
                    val phoneNumber = try {
                        // On API 33 and later the number comes from getPhoneNumber. A blank number
                        // on either path is treated as unknown (null).
                        if (Build.VERSION.SDK_INT >= 33) {
                            subMgr.getPhoneNumber(info.subscriptionId).takeUnless { it.isBlank() }
                        } else {
                            info.number?.takeUnless { it.isBlank() }
                        }
                    } catch (e: SecurityException) {
                        null
                    }
                    // The platform slot index is zero-based and stored one-based, so index 0
                    // becomes slot 1. A missing carrier name becomes "Unknown".
                    SimSubscriptionInfo(
                        phoneNumber,
                        info.carrierName?.toString() ?: "Unknown",
                        info.simSlotIndex + 1,
                        info.subscriptionId,
                    )
                }
            } catch (e: SecurityException) {
                Log.w(TAG, "No permission to list subscriptions")
            }
            // This is reached only after a SecurityException: unreadable is not the same as empty.
            return null
        }
    }

    /**
     * Compares active subscriptions with registered SIMs and returns
     * the diff: stale entries (to deactivate) and new entries (to register).
     */
    fun computeSimDiff(context: Context): SimSyncPlan {
        // Without the permission nothing is known, so nothing is stale or new.
        val activeSubs = getSubscriptions(context) ?: return SimSyncPlan(emptyList(), emptyList())
        val registeredSims = devicePrefs.registeredSims
        val activeSlots = activeSubs.map { it.simSlot }.toSet()
        val registeredSlots = registeredSims.mapNotNull { it.simSlot }.toSet()

        // Stale: registered locally but its slot no longer has an active subscription
        val staleSims = registeredSims.filter { sim ->
            val slot = sim.simSlot
            // A registered SIM with no slot is never stale, and it also never blocks a new
            // subscription from being matched.
            slot != null && !activeSlots.contains(slot)
        }

        // New: active subscription not yet registered locally
        val newSubs = activeSubs.filter { sub ->
            !registeredSlots.contains(sub.simSlot)
        }

        return SimSyncPlan(staleSims, newSubs)
    }

    /**
     * Deactivates stale SIM cards on the server and marks each one that was
     * deactivated successfully as inactive in the local list.
     */
    suspend fun deactivateStaleSims(
        context: Context,
        deviceId: Int,
    ) {
        val plan = computeSimDiff(context)
        for (sim in plan.staleSims) {
            // A SIM with no server id is skipped and stays unchanged locally.
            val serverSimId = sim.serverSimCardId ?: continue
            // A failure or exception for one SIM is only logged, and the loop continues with the
            // rest; a cancellation stops it.
            try {
                val result = ApiCallHelper.safeCall { apiService.deleteSimCard(deviceId, serverSimId) }
                result.onSuccess {
                    // Update local list: mark this SIM as inactive
                    val updated = devicePrefs.registeredSims.map { registered ->
                        if (registered.serverSimCardId == serverSimId) {
                            registered.copy(isActive = false)
                        } else {
                            registered
                        }
                    }
                    devicePrefs.registeredSims = updated
                }
                result.onFailure { e ->
                    Log.w(
                        TAG,
                        "Failed to deactivate SIM slot=${sim.simSlot}: ${e.message}",
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.w(
                    TAG,
                    "Error deactivating SIM slot=${sim.simSlot}: ${e.message}",
                )
            }
        }
    }
}

/** One active subscription of the phone (slot 1-based). */
data class SimSubscriptionInfo(
    val phoneNumber: String?,
    val displayName: String,
    val simSlot: Int,
    val subscriptionId: Int,
)

/** Registered SIMs whose slot is gone, and subscriptions not registered yet. */
data class SimSyncPlan(
    val staleSims: List<DevicePreferences.RegisteredSim>,
    val newSubs: List<SimSubscriptionInfo>,
)
