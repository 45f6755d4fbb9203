package unnamed

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.edit
import com.melretec.byos.ByosApplication
import com.melretec.byos.data.DevicePreferences
import com.melretec.byos.data.DevicePreferences.RegisteredSim
import com.melretec.byos.data.api.ByosApiService
import com.melretec.byos.data.api.models.DeviceRegistrationRequest
import com.melretec.byos.data.api.models.DeviceRegistrationResponse
import com.melretec.byos.data.api.models.SimCardRequest
import com.melretec.byos.data.api.models.SimCardResponse
import java.util.Locale

/**
 * Performs device registration, SIM card and recovery calls against the backend and mirrors
 * the results into local preferences.
 *
 * Network calls return [Result]. A failed registration whose [ApiException] carries an
 * unauthorized code additionally triggers [UnauthorizedHandler.handle].
 */
class DeviceRegistrar(
    val apiService: ByosApiService,
    val preferences: DevicePreferences,
    private val unauthorizedHandler: UnauthorizedHandler
) {

    /**
     * Infers the ISO 3166-1 alpha-2 country code from the SIM or network provider.
     * Priority: SIM ISO → Network ISO → System locale fallback. Results are uppercased
     * with blanks coerced to null so callers can use a simple null check.
     */
    companion object {
        fun detectCountryIso(context: Context): String? {
            // Without a TelephonyManager the result is null, even though the locale step would
            // have had a value.
            val tm = context.getSystemService(TelephonyManager::class.java) ?: return null
            // SIM country wins over network country, which wins over locale. Each is uppercased
            // and blanks become null, so an empty source falls through to the next; if all are
            // blank the result is null.
            return (tm.simCountryIso?.uppercase()?.takeIf { it.isNotBlank() }
                ?: tm.networkCountryIso?.uppercase()?.takeIf { it.isNotBlank() }
                ?: Locale.getDefault().country.takeIf { it.isNotBlank() })
        }
    }

    /**
     * Deletes the SIM card with the given server ID from the device and, on success, marks the
     * matching local SIM inactive.
     */
    suspend fun deleteSimCard(deviceId: Int, serverSimCardId: Int): Result<Unit> {
        val result = ApiCallHelper.safeCall { apiService.deleteSimCard(deviceId, serverSimCardId) }
        // Local state changes only after the server accepts the call. An ID that matches no stored
        // SIM rewrites the list unchanged, with order kept.
        if (result.isSuccess) {
            // Update the matching local SIM entry
            preferences.registeredSims =
                preferences.registeredSims.map { sim ->
                    if (sim.serverSimCardId == serverSimCardId) sim.copy(isActive = false) else sim
                }
        }
        return result
    }

    /**
     * Full device registration: builds the payload, sends it, persists the issued device ID,
     * ANDROID_ID, and SIM card list, then updates Crashlytics identity.
     *
     * @return the [DeviceRegistrationResponse] on success.
     */
    suspend fun registerDevice(
        context: Context,
        simSlots: List<Int>,
        deviceName: String,
        countryHint: String?
    ): Result<DeviceRegistrationResponse> {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val request = DeviceRegistrationRequest(
            simSlots = simSlots,
            deviceModel = Build.MODEL,
            appVersion = "1.0.1",
            deviceName = deviceName,
            androidId = androidId,
            countryHint = countryHint
        )
        val result = ApiCallHelper.safeCall { apiService.registerDevice(request) }
        result.exceptionOrNull()?.let { e ->
            Log.e("MelreTecReg", "Registration failed: ${e::class.simpleName}: ${e.message}", e)
            // Only an ApiException with an unauthorized code reaches the handler; every other
            // failure is only logged.
            if (e is ApiException && ErrorFormatter.isUnauthorized(e.problem.status)) {
                unauthorizedHandler.handle()
            }
        }
        result.onSuccess { response ->
            // Persist server-assigned device identity
            preferences.prefs.edit { putInt("device_id", response.id) }
            // This stores the same ANDROID_ID value that was sent in the request, so the stored
            // identity matches what the server holds.
            preferences.prefs.edit { putString("android_id", androidId) }

            // Persist the server-confirmed SIM card list when present
            val serverSims = response.simCards
            // A null or empty server list leaves the previously stored SIMs in place rather than
            // clearing them.
            if (!serverSims.isNullOrEmpty()) {
                saveSimCards(serverSims)
            }

            // Tag crash reports with the device ID
            try {
                (context.applicationContext as? ByosApplication)?.updateCrashlyticsIdentity(response.id)
            } catch (e: Exception) {
                // Ignored
            }
        }
        return result
    }

    /**
     * Registers an additional SIM card on an existing device and persists it locally on success.
     */
    suspend fun addSimCard(
        deviceId: Int,
        simSlot: Int,
        countryHint: String?
    ): Result<SimCardResponse> {
        val simCardRequest = SimCardRequest(simSlot = simSlot, countryHint = countryHint)
        val result = ApiCallHelper.safeCall { apiService.registerSimCard(deviceId, simCardRequest) }
        result.onSuccess { response ->
            preferences.registeredSims =
                preferences.registeredSims.toMutableList().apply {
                    // The new SIM goes after the existing entries, built from the server response
                    // rather than the request values.
                    add(RegisteredSim(response.phoneNumber, response.simSlot, response.id, response.isActive, response.status))
                }
        }
        return result
    }

    /**
     * Asks the server for a new verification code for the given SIM card of the device.
     */
    suspend fun reverifySimCard(
        deviceId: Int,
        serverSimCardId: Int,
        countryHint: String?,
    ): Result<SimCardResponse> {
        val result = ApiCallHelper.safeCall {
            apiService.reverifySimCard(deviceId, serverSimCardId, countryHint ?: "")
        }
        return result
    }

    // ── Local persistence helpers ─────────────────────────────────────────────────────────────

    fun saveSimCards(simCards: List<SimCardResponse>) {
        // This replaces the whole stored SIM list; entries not in the argument are dropped.
        preferences.registeredSims =
            simCards.map { RegisteredSim(it.phoneNumber, it.simSlot, it.id, it.isActive, it.status) }
    }

    // ── Recovery ──────────────────────────────────────────────────────────────────────────────

    /**
     * Attempts to recover a registration that is missing from preferences. Two strategies are
     * tried in order:
     *
     * 1. Match by Android ID.
     * 2. Match by [Build.MODEL] as fallback.
     *
     * Only succeeds when exactly one device matches.
     *
     * @return `true` if registration was successfully recovered.
     */
    suspend fun recoverDevice(context: Context): Boolean {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val result = ApiCallHelper.safeCall { apiService.listDevices() }
        // A failed listing ends recovery with false; nothing is thrown to the caller.
        val devices = result.getOrNull() ?: run {
            Log.e("MelreTecReg", "Device recovery failed: could not list devices")
            return false
        }

        // Strategy 1: Android ID (most precise)
        val matchById = devices.filter { it.androidId == androidId }
        // A match must be unique. Zero or several devices with this Android ID fall through to the
        // model match.
        if (matchById.size == 1) {
            val match = matchById.single()
            restoreDeviceRegistration(match.id, androidId, match.simCards)
            return true
        }

        // Strategy 2: device model
        val matchByModel = devices.filter { it.deviceModel == Build.MODEL }
        // The model match also needs exactly one device, so two registered devices of the same
        // model leave recovery unresolved.
        if (matchByModel.size == 1) {
            val match = matchByModel.single()
            restoreDeviceRegistration(match.id, androidId, match.simCards)
            return true
        }

        return false
    }

    /** Persists the recovered identity and SIM list to local preferences. */
    private fun restoreDeviceRegistration(id: Int, androidId: String, simCards: List<SimCardResponse>?) {
        // These are the same keys registerDevice writes, so a recovered device reads the same as a
        // freshly registered one.
        preferences.prefs.edit { putInt("device_id", id) }
        preferences.prefs.edit { putString("android_id", androidId) }
        // A null or empty SIM list keeps whatever SIMs are already stored.
        if (!simCards.isNullOrEmpty()) saveSimCards(simCards)
    }
}
