/*
 * Converts FeaturesConfig to and from a JSON object with three boolean keys. fromJson matches each
 * key against a prebuilt options table and reads values into nullable locals through one shared
 * boolean adapter. It builds the object only after the whole JSON object is consumed. All three
 * keys are required and none may be JSON null. toJson writes the same keys in a fixed order.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FeaturesConfigJsonAdapter(moshi: Moshi) : JsonAdapter<FeaturesConfig>() {
    /**
     * The position of each key is the index selectName returns, so 0, 1 and 2 must stay aligned
     * with the when branches below.
     */
    @Suppress("PrivatePropertyName")
    private val options: JsonReader.Options = JsonReader.Options.of("compression", "priority_support",
            "debug_mode")

    @Suppress("PrivatePropertyName")
    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.java, emptySet(), "compression")

    override fun toString(): String = "GeneratedJsonAdapter(FeaturesConfig)"

    override fun fromJson(reader: JsonReader): FeaturesConfig {
        // A local that is still null after the loop means its key never appeared; a repeated key
        // overwrites the earlier value.
        var compression: Boolean? = null
        var prioritySupport: Boolean? = null
        var debugMode: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for a present key throws here, so a null value and an absent key
                    // produce different errors.
                    compression = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("compression",
                            "compression", reader)
                }
                1 -> {
                    prioritySupport = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("prioritySupport",
                            "priority_support", reader)
                }
                2 -> {
                    debugMode = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("debugMode",
                            "debug_mode", reader)
                }
            }
        }
        reader.endObject()
        // Any local still null was absent; for example, {"compression":true,"debug_mode":false}
        // fails on priority_support.
        return FeaturesConfig(
                compression = compression ?: throw Util.missingProperty("compression", "compression", reader),
                prioritySupport = prioritySupport ?: throw Util.missingProperty("prioritySupport",
                        "priority_support", reader),
                debugMode = debugMode ?: throw Util.missingProperty("debugMode", "debug_mode", reader)
        )
    }

    /**
     * Every field is non-null, so all three keys are written each time; a null value is rejected
     * rather than written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: FeaturesConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("compression")
        booleanAdapter.toJson(writer, value_.compression)
        writer.name("priority_support")
        booleanAdapter.toJson(writer, value_.prioritySupport)
        writer.name("debug_mode")
        booleanAdapter.toJson(writer, value_.debugMode)
        writer.endObject()
    }
}
