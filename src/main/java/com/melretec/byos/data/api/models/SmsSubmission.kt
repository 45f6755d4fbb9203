package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * receivedAt and simSlot have no default, so Kotlin callers must pass them, even as null.
 */
@JsonClass(generateAdapter = true)
data class SmsSubmission(
    val from: String,
    val body: String,
    @Json(name = "message_id") val messageId: String,
    @Json(name = "received_at") val receivedAt: String?,
    @Json(name = "sim_slot") val simSlot: Int?,
    @Json(name = "receiving_number") val receivingNumber: String? = null
)
