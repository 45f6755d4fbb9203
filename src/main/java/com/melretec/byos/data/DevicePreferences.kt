/*
 * Persists this device's registration state in the private "device_prefs" SharedPreferences file:
 * the numeric id, API token, base URL, last sync time, device name, finalization flag and a JSON
 * list of registered SIMs. Each property reads with a fixed fallback (-1, "", 0, false or an empty
 * list) and writes through apply(). As a result, a write is visible to later reads on the same
 * preferences at once, while the disk write happens in the background. hasValidConfig and
 * hasPartialConfig combine several stored values, and clear() removes the stored keys in a single
 * edit.
 */
package com.melretec.byos.data

import android.content.Context
import android.content.SharedPreferences
import com.melretec.byos.data.api.models.ByosConfig
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * The primary constructor accepts any SharedPreferences, and the secondary one opens the private
 * "device_prefs" file.
 */
open class DevicePreferences(val prefs: SharedPreferences) {

    constructor(context: Context) : this(context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE))

    @JsonClass(generateAdapter = true)
    data class RegisteredSim(
        @Json(name = "phone_number") val phoneNumber: String?,
        @Json(name = "sim_slot") val simSlot: Int?,
        @Json(name = "server_sim_card_id") val serverSimCardId: Int?,
        @Json(name = "is_active") val isActive: Boolean = true,
        val status: String? = null
    )

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    companion object {
        private const val DEVICE_ID = "device_id"
        private const val API_TOKEN = "api_token"
        private const val BASE_URL = "base_url"
        private const val LAST_SYNC = "last_sync"
        private const val DEVICE_NAME = "device_name"
        private const val REGISTERED_SIMS = "registered_sims"
        private const val IS_FINALIZED = "is_finalized"
    }

    /**
     * -1 is the "not registered" sentinel; getDeviceId, hasValidConfig and hasPartialConfig all
     * test for it.
     */
    var deviceId: Int
        get() = prefs.getInt(DEVICE_ID, -1)
        set(value) = prefs.edit().putInt(DEVICE_ID, value).apply()

    /** The stored device id, or null when no device is registered. */
    fun getDeviceId(): Int? = deviceId.takeIf { it != -1 }

    /** Whether a session (API token) is stored. */
    fun isAuthorized(): Boolean = apiToken.isNotEmpty()

    /**
     * Read here under a literal key that is not among the companion constants, so clear() leaves
     * it in place.
     */
    val analyticsConsent: Boolean
        get() = prefs.getBoolean("analytics_consent", false)

    val configAdapter = moshi.adapter(ByosConfig::class.java)

    /** The cached device config ("byos_config"), or null when none or unreadable. */
    fun loadConfig(): ByosConfig? = try {
        // A missing key returns null without parsing, and malformed JSON throws inside fromJson,
        // which the catch turns into null.
        prefs.getString("byos_config", null)?.let { configAdapter.fromJson(it) }
    } catch (e: Exception) {
        null
    }

    var apiToken: String
        get() = prefs.getString(API_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(API_TOKEN, value).apply()

    /**
     * Only trailing slashes are trimmed on write: a value ending in "//" loses both, and a value
     * made only of slashes becomes empty, which makes both config checks false.
     */
    var baseUrl: String
        get() = prefs.getString(BASE_URL, "") ?: ""
        set(value) {
            // Store without trailing slashes
            val normalized = value.trimEnd('/')
            prefs.edit().putString(BASE_URL, normalized).apply()
        }

    var lastSync: Long
        get() = prefs.getLong(LAST_SYNC, 0L)
        set(value) = prefs.edit().putLong(LAST_SYNC, value).apply()

    var deviceName: String
        get() = prefs.getString(DEVICE_NAME, "") ?: ""
        set(value) = prefs.edit().putString(DEVICE_NAME, value).apply()

    var isFinalized: Boolean
        get() = prefs.getBoolean(IS_FINALIZED, false)
        set(value) = prefs.edit().putBoolean(IS_FINALIZED, value).apply()

    /**
     * Same test as hasPartialConfig except for isFinalized, so at most one of the two is true, and
     * both are false when the id, token or URL is missing.
     */
    val hasValidConfig: Boolean
        get() = deviceId != -1 && apiToken.isNotEmpty() && baseUrl.isNotEmpty() && isFinalized

    val hasPartialConfig: Boolean
        get() = deviceId != -1 && apiToken.isNotEmpty() && baseUrl.isNotEmpty() && !isFinalized

    var registeredSims: List<RegisteredSim>
        get() {
            // With no stored list, an empty list is returned before any adapter is built.
            val jsonString = prefs.getString(REGISTERED_SIMS, null) ?: return emptyList()
            return try {
                // List::class alone loses the element type, so a parameterized List<RegisteredSim>
                // type is needed for Moshi to decode each element as a RegisteredSim.
                val listType = Types.newParameterizedType(List::class.java, RegisteredSim::class.java)
                val adapter = moshi.adapter<List<RegisteredSim>>(listType)
                adapter.fromJson(jsonString) ?: emptyList()
            } catch (e: Exception) {
                // Corrupt or mistyped JSON is reported as an empty list, so callers cannot tell
                // bad data from no data.
                emptyList()
            }
        }
        set(value) {
            val listType = Types.newParameterizedType(List::class.java, RegisteredSim::class.java)
            val adapter = moshi.adapter<List<RegisteredSim>>(listType)
            // An empty list is written as "[]" rather than removing the key; the getter parses it
            // back to an empty list.
            val jsonString = adapter.toJson(value)
            prefs.edit().putString(REGISTERED_SIMS, jsonString).apply()
        }

    /**
     * Only keys named in the companion object are removed; entries read under literal keys, such
     * as the cached config, are not touched.
     */
    open fun clear() {
        prefs.edit()
            .remove(DEVICE_ID)
            .remove(API_TOKEN)
            .remove(BASE_URL)
            .remove(LAST_SYNC)
            .remove(DEVICE_NAME)
            .remove(REGISTERED_SIMS)
            .remove(IS_FINALIZED)
            .apply()
    }
}
