package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * All three fields are required, and the generated adapter rejects a missing or null one.
 */
@JsonClass(generateAdapter = true)
data class DeviceConfig(
    val id: Int,
    @Json(name = "phone_number") val phoneNumber: String,
    val status: String,
)
