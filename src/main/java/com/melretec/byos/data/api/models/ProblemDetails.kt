package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Problem Details error structure **/
@JsonClass(generateAdapter = true)
data class ProblemDetails(
    val type: String,
    val title: String,
    val status: Int,
    val detail: String,
    val instance: String? = null,
    @Json(name = "max_allowed") val maxAllowed: Int? = null,
    @Json(name = "current_count") val currentCount: Int? = null,
    @Json(name = "upgrade_url") val upgradeUrl: String? = null,
    @Json(name = "phone_number") val phoneNumber: String? = null,
    val errors: Map<String, List<String>>? = null
)
