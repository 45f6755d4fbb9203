package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Heartbeat response.
 */
@JsonClass(generateAdapter = true)
data class HeartbeatResponse(
    val success: Boolean,
    @Json(name = "next_heartbeat_in") val nextHeartbeatIn: Int,
    @Json(name = "server_time") val serverTime: String,
)
