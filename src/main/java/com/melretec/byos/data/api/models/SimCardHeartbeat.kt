package com.melretec.byos.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Sim card heartbeat data **/
@JsonClass(generateAdapter = true)
data class SimCardHeartbeat(
    @Json(name = "phone_number") val phoneNumber: String,
    @Json(name = "signal_strength") val signalStrength: Int
)
