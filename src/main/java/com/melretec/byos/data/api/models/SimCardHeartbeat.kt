package com.melretec.byos.data.api.models

import androidx.compose.runtime.internal.StabilityInferred
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Sim card heartbeat data **/
@JsonClass(generateAdapter = true)
@StabilityInferred(parameters = 1)
data class SimCardHeartbeat(
    @Json(name = "phone_number") val phoneNumber: String,
    @Json(name = "signal_strength") val signalStrength: Int
)
