package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Device registration response
 */
@JsonClass(generateAdapter = true)
data class DeviceRegistrationResponse(
    val id: Int,
    @Json(name = "phone_number") val phoneNumber: String?,
    @Json(name = "device_name") val deviceName: String,
    @Json(name = "device_model") val deviceModel: String,
    @Json(name = "app_version") val appVersion: String,
    val status: String,
    @Json(name = "created_at") val createdAt: String,
    @Json(name = "android_id") val androidId: String? = null,
    @Json(name = "sim_cards") val simCards: List<SimCardResponse>? = null,
    @Json(name = "twilio_number") val twilioNumber: String? = null
)
