/*
 * Describes a device record as read from JSON, mapping snake_case keys to Kotlin properties.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * id, deviceName, status, isOnline and createdAt are non-null with no default, so the generated
 * adapter requires them. The remaining fields are nullable, and those with defaults fall back to
 * null when their key is missing.
 */
@JsonClass(generateAdapter = true)
data class ByosDevice(
  val id: Int,
  @Json(name = "phone_number") val phoneNumber: String?,
  @Json(name = "device_name") val deviceName: String,
  val status: String,
  @Json(name = "is_online") val isOnline: Boolean,
  @Json(name = "created_at") val createdAt: String,
  @Json(name = "device_model") val deviceModel: String? = null,
  @Json(name = "app_version") val appVersion: String? = null,
  @Json(name = "battery_level") val batteryLevel: Int? = null,
  @Json(name = "signal_strength") val signalStrength: Int? = null,
  @Json(name = "last_seen_at") val lastSeenAt: String? = null,
  @Json(name = "messages_received_count") val messagesReceivedCount: Int? = null,
  @Json(name = "updated_at") val updatedAt: String? = null,
  @Json(name = "android_id") val androidId: String? = null,
  @Json(name = "sim_cards") val simCards: List<SimCardResponse>? = null,
  @Json(name = "twilio_number") val twilioNumber: String? = null
)
