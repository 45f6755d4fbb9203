/*
 * Shared helpers for the Robolectric tests: the current application context, a stored session
 * aimed at the MockWebServer, shadowed phone subscriptions, canned JSON in the server's formats, a
 * looper-driving wait and a path-keyed dispatcher. Tests call signIn and installSims in setUp,
 * before launching anything.
 */
package com.melretec.byos

import android.content.Context
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.melretec.byos.data.DevicePreferences
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * A getter, so each use returns the application of the test now running.
 */
val context: Context get() = ApplicationProvider.getApplicationContext()

/** Stores a session pointing at [server], and optionally a registered device. */
fun signIn(server: MockWebServer, deviceId: Int? = null, finalized: Boolean = false): DevicePreferences =
    DevicePreferences(context).apply {
        apiToken = "test-token"
        // url("/") gives the server's root with a trailing slash, the base for all API paths.
        baseUrl = server.url("/").toString()
        // Without a deviceId the stored id is left untouched.
        deviceId?.let { this.deviceId = it }
        isFinalized = finalized
    }

/** The phone's SIMs: one subscription per slot (1-based), id 10 + slot. */
fun installSims(vararg slots: Int) {
    val manager = context.getSystemService(SubscriptionManager::class.java)
    shadowOf(manager).setActiveSubscriptionInfos(*slots.map {
        // Slot 1 gets id 11 and SIM slot index 0, slot 2 gets id 12 and index 1; carrier names are
        // "Carrier 1" and "Carrier 2".
        SubscriptionInfoBuilder.newBuilder().setId(10 + it).setSimSlotIndex(it - 1)
            .setCarrierName("Carrier $it").buildSubscriptionInfo()
    }.toTypedArray())
    val telephony = context.getSystemService(TelephonyManager::class.java)
    // Every subscription id resolves to the same TelephonyManager.
    slots.forEach { shadowOf(telephony).setTelephonyManagerForSubscriptionId(10 + it, telephony) }
}

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/**
 * Values go in without escaping, so title and detail must hold no double quotes or backslashes;
 * the HTTP status and the body's status always match.
 */
fun problem(status: Int, title: String, detail: String, type: String = "error"): MockResponse =
    json("""{"type":"$type","title":"$title","status":$status,"detail":"$detail"}""", status)

/**
 * A null number or code becomes JSON null; by default SIM 1 gets "+15550001", the number
 * deviceJson gives the device itself.
 */
fun simJson(id: Int, slot: Int, status: String = "active", number: String? = "+1555000$id", code: String? = null) =
    """{"id":$id,"sim_slot":$slot,"status":"$status","phone_number":${number?.let { "\"$it\"" }},""" +
        """"signal_strength":50,"verification_code":${code?.let { "\"$it\"" }},"twilio_number":"+15550100000"}"""

/**
 * sims are raw JSON objects, usually from simJson, joined into the sim_cards array.
 */
fun deviceJson(id: Int = 7, status: String = "active", sims: List<String> = emptyList(), online: Boolean = true, name: String = "Phone") =
    """{"id":$id,"phone_number":"+15550001","device_name":"$name","status":"$status","is_online":$online,""" +
        """"created_at":"2026-01-01T00:00:00Z","device_model":"Pixel","app_version":"1.0.1","battery_level":80,""" +
        """"signal_strength":75,"messages_received_count":3,"android_id":"aid","twilio_number":"+15550100000",""" +
        """"sim_cards":[${sims.joinToString(",")}]}"""

/** Runs the main looper until [condition] holds (network answers arrive on other threads). */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Throws IllegalStateException once the timeout passes with the condition still false.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Runs posted main-thread work, such as results handed over from network threads, before
        // checking again.
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** Answers by "METHOD /path" (query left out); anything else gets 500. Requests are counted by that key. */
class Routes(private val routes: Map<String, MockResponse>) : okhttp3.mockwebserver.Dispatcher() {
    /**
     * Concurrent because MockWebServer dispatches on its own threads while tests read the counts.
     */
    val calls = java.util.concurrent.ConcurrentHashMap<String, Int>()

    override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest): MockResponse {
        // encodedPath leaves out the query, so a request carrying ?country_hint=... matches its
        // bare path.
        val key = "${request.method} ${request.requestUrl!!.encodedPath}"
        calls.merge(key, 1, Int::plus)
        return routes[key] ?: MockResponse().setResponseCode(500)
    }
}

/**
 * Builds a config response whose refresh interval is the only variable part.
 */
fun configJson(refreshSeconds: Int = 3600) =
    """{"device":{"id":7,"phone_number":"+15550001","status":"active"},""" +
        """"intervals":{"heartbeat_seconds":60,"config_refresh_seconds":$refreshSeconds,"retry_backoff_seconds":[30]},""" +
        """"limits":{"max_devices":5,"current_devices":1,"monthly_messages":1000,"current_month_messages":3,"remaining_messages":997},""" +
        """"features":{"compression":false,"priority_support":false,"debug_mode":false},""" +
        """"metadata":{"config_version":1,"server_time":"2026-01-01T00:00:00Z","plan_name":"local"}}"""
