package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field defaults to null, so an empty JSON object yields a valid request.
 */
@JsonClass(generateAdapter = true)
data class SimCardRequest(
    @Json(name = "phone_number") val phoneNumber: String? = null,
    @Json(name = "sim_slot") val simSlot: Int? = null,
    @Json(name = "country_hint") val countryHint: String? = null
)
