package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Heartbeat request body.
 */
@JsonClass(generateAdapter = true)
data class HeartbeatRequest(
    @Json(name = "battery_level") val batteryLevel: Int?,
    @Json(name = "signal_strength") val signalStrength: Int?,
    @Json(name = "sim_cards") val simCards: List<SimCardHeartbeat>? = null,
    @Json(name = "is_in_doze_mode") val isInDozeMode: Boolean = false,
    @Json(name = "fcm_token") val fcmToken: String? = null,
    @Json(name = "analytics_consent") val analyticsConsent: Boolean? = null,
)
