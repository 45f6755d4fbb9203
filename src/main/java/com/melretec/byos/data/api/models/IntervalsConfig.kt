/*
 * Carries three interval settings that Moshi maps from snake_case JSON keys; no field is nullable,
 * so every key must be present.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IntervalsConfig(
    @Json(name = "heartbeat_seconds") val heartbeatSeconds: Int,
    @Json(name = "config_refresh_seconds") val configRefreshSeconds: Int,
    @Json(name = "retry_backoff_seconds") val retryBackoffSeconds: List<Int>
)
