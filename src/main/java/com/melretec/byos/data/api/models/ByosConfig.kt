/*
 * Holds a configuration made of five required sections and an optional list of SIM cards read from
 * the JSON key "sim_cards".
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ByosConfig(
    val device: DeviceConfig,
    val intervals: IntervalsConfig,
    val limits: LimitsConfig,
    val features: FeaturesConfig,
    val metadata: MetadataConfig,
    @Json(name = "sim_cards") val simCards: List<SimCardResponse>? = null
)
