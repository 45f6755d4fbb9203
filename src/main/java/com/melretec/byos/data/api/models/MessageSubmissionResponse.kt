/*
 * Holds a message string and a message id decoded from JSON; both are required and non-null.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MessageSubmissionResponse(
    val message: String,
    @Json(name = "message_id") val messageId: String
)
