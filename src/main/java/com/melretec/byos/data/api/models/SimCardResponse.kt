package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only id is required; a missing is_active becomes true, unlike the false placeholder the adapter
 * starts with.
 */
@JsonClass(generateAdapter = true)
data class SimCardResponse(
    val id: Int,
    @Json(name = "phone_number") val phoneNumber: String? = null,
    @Json(name = "sim_slot") val simSlot: Int? = null,
    @Json(name = "signal_strength") val signalStrength: Int? = null,
    @Json(name = "is_active") val isActive: Boolean = true,
    val status: String? = null,
    @Json(name = "verification_code") val verificationCode: String? = null,
    @Json(name = "twilio_number") val twilioNumber: String? = null
)
