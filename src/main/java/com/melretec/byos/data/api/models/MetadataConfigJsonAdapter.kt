/*
 * Converts between a JSON object with the keys config_version, server_time and plan_name and a
 * MetadataConfig, where all three keys are required and must not be null. fromJson collects each
 * value into a local nullable while reading, and checks only after the object closes that every
 * key arrived. toJson writes the three keys back in a fixed order.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class MetadataConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MetadataConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of("config_version",
            "server_time", "plan_name")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "configVersion")

    /**
     * One String adapter serves both server_time and plan_name.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "serverTime")

    override fun fromJson(reader: JsonReader): MetadataConfig {
        var configVersion: Int? = null
        var serverTime: String? = null
        var planName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's position in options, so branches 0, 1 and 2 must stay
            // in the same order as the names listed there; any unlisted key gives -1.
            when (reader.selectName(options)) {
                // An explicit JSON null fails here at once, while an absent key is caught only
                // when the object is built below.
                0 -> configVersion = intAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("configVersion", "config_version", reader)
                1 -> serverTime = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("serverTime", "server_time", reader)
                2 -> planName = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("planName", "plan_name", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A repeated key keeps its last value, and a missing key throws in argument order; for
        // example, an object holding only config_version fails on server_time.
        return MetadataConfig(
            configVersion = configVersion ?: throw Util.missingProperty("configVersion",
                    "config_version", reader),
            serverTime = serverTime ?: throw Util.missingProperty("serverTime", "server_time",
                    reader),
            planName = planName ?: throw Util.missingProperty("planName", "plan_name", reader)
        )
    }

    /**
     * Throws on a null value instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value: MetadataConfig?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("config_version")
        intAdapter.toJson(writer, value.configVersion)

        writer.name("server_time")
        stringAdapter.toJson(writer, value.serverTime)

        writer.name("plan_name")
        stringAdapter.toJson(writer, value.planName)

        writer.endObject()
    }

    /**
     * The capacity of 36 is the label's exact length: 21 characters of prefix, 14 for the class
     * name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("MetadataConfig").append(')')
    }
}
