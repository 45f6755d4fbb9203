package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Callers may omit only the last three fields. When they are null, whether they are written
 * depends on the writer's serializeNulls setting.
 */
@JsonClass(generateAdapter = true)
data class DeviceRegistrationRequest(
        // Required fields
        @Json(name = "sim_slots") val simSlots: List<Int>,
        @Json(name = "device_model") val deviceModel: String,
        @Json(name = "app_version") val appVersion: String,

        // Optional fields
        @Json(name = "device_name") val deviceName: String? = null,
        @Json(name = "android_id") val androidId: String? = null,
        @Json(name = "country_hint") val countryHint: String? = null
)
