package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Feature toggles
 */
@JsonClass(generateAdapter = true)
data class FeaturesConfig(
    val compression: Boolean,
    @Json(name = "priority_support") val prioritySupport: Boolean,
    @Json(name = "debug_mode") val debugMode: Boolean
)
