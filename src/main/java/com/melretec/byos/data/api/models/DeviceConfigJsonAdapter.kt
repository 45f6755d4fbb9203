package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * No property has a default, so unlike ByosDevice's adapter this one needs no mask or reflective
 * constructor.
 */
class DeviceConfigJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DeviceConfig>() {
    /**
     * The indices of these names are the branch numbers in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "phone_number", "status")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "phoneNumber")

    override fun fromJson(reader: JsonReader): DeviceConfig {
        var id: Int? = null
        var phoneNumber: String? = null
        var status: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown names and their values are skipped, so extra fields are tolerated.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // A JSON null fails here immediately. An absent key fails at construction,
                    // after endObject.
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                }

                1 -> {
                    phoneNumber = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "phoneNumber", "phone_number", reader)
                }

                2 -> {
                    status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "status", "status", reader)
                }
            }
        }
        reader.endObject()
        return DeviceConfig(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            phoneNumber = phoneNumber ?: throw Util.missingProperty("phoneNumber", "phone_number",
                reader),
            status = status ?: throw Util.missingProperty("status", "status", reader)
        )
    }

    /**
     * Throws on a null DeviceConfig; wrap the adapter with nullSafe() to allow one.
     */
    override fun toJson(writer: JsonWriter, value: DeviceConfig?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value.id)
        writer.name("phone_number")
        stringAdapter.toJson(writer, value.phoneNumber)
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.endObject()
    }

    /**
     * A capacity of 34 is the exact length: 21 for the prefix, 12 for "DeviceConfig" and 1 for
     * ")".
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("DeviceConfig").append(')')
    }
}
