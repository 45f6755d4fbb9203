/*
 * Carries five integer counts mapped from snake_case JSON keys; none is nullable, so the generated
 * adapter requires every key in the input.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LimitsConfig(
    @Json(name = "max_devices") val maxDevices: Int,
    @Json(name = "current_devices") val currentDevices: Int,
    @Json(name = "monthly_messages") val monthlyMessages: Int,
    @Json(name = "current_month_messages") val currentMonthMessages: Int,
    @Json(name = "remaining_messages") val remainingMessages: Int
)
