/*
 * Converts HeartbeatResponse to and from a JSON object with the keys success, next_heartbeat_in
 * and server_time. fromJson reads each value through a boolean, int or string adapter into a
 * nullable local and skips keys it does not know. After the object closes, it requires all three
 * values to be present. None of the keys may be JSON null. toJson writes the three keys in a fixed
 * order.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class HeartbeatResponseJsonAdapter(moshi: Moshi) : JsonAdapter<HeartbeatResponse>() {
    @Suppress("PrivatePropertyName")
    private val options: JsonReader.Options = JsonReader.Options.of("success", "next_heartbeat_in",
            "server_time")

    @Suppress("PrivatePropertyName")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
            "success")

    @Suppress("PrivatePropertyName")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "nextHeartbeatIn")

    @Suppress("PrivatePropertyName")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "serverTime")

    override fun toString(): String = "GeneratedJsonAdapter(HeartbeatResponse)"

    override fun fromJson(reader: JsonReader): HeartbeatResponse {
        // Null here means the key has not been seen yet; a later duplicate key overwrites the
        // earlier value.
        var success: Boolean? = null
        var nextHeartbeatIn: Int? = null
        var serverTime: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success", "success",
                            reader)
                }
                1 -> {
                    // A JSON null throws here, which is a different error from the absent-key
                    // check after the loop.
                    nextHeartbeatIn = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("nextHeartbeatIn",
                            "next_heartbeat_in", reader)
                }
                2 -> {
                    serverTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serverTime",
                            "server_time", reader)
                }
            }
        }
        reader.endObject()
        // The checks run in argument order, so if both success and server_time are missing, the
        // error names success.
        return HeartbeatResponse(
                success = success ?: throw Util.missingProperty("success", "success", reader),
                nextHeartbeatIn = nextHeartbeatIn ?: throw Util.missingProperty("nextHeartbeatIn",
                        "next_heartbeat_in", reader),
                serverTime = serverTime ?: throw Util.missingProperty("serverTime", "server_time", reader)
        )
    }

    /**
     * Every field is non-null, so all three keys are written each time; a null response object is
     * rejected rather than written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: HeartbeatResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value_.success)
        writer.name("next_heartbeat_in")
        intAdapter.toJson(writer, value_.nextHeartbeatIn)
        writer.name("server_time")
        stringAdapter.toJson(writer, value_.serverTime)
        writer.endObject()
    }
}
