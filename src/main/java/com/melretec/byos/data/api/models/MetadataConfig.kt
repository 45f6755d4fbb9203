/*
 * Holds the config version, the plan name, and the server time, which is kept as a raw string and
 * never parsed.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MetadataConfig(
    @Json(name = "config_version") val configVersion: Int,
    @Json(name = "server_time") val serverTime: String,
    @Json(name = "plan_name") val planName: String
)
