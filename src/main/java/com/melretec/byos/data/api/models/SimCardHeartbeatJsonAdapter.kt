/*
 * Converts between a JSON object with the required keys phone_number and signal_strength and a
 * SimCardHeartbeat. fromJson gathers both values into local nullables, skips unknown keys, and
 * builds the object only after the closing brace. toJson writes both keys back in that order.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SimCardHeartbeatJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SimCardHeartbeat>() {
    private val options: JsonReader.Options = JsonReader.Options.of("phone_number",
            "signal_strength")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "phoneNumber")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "signalStrength")

    override fun fromJson(reader: JsonReader): SimCardHeartbeat {
        var phoneNumber: String? = null
        var signalStrength: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Branches 0 and 1 follow the order of the names in options; -1 marks an unlisted key,
            // which is skipped together with its whole value, including any nested object.
            when (reader.selectName(options)) {
                // An explicit JSON null throws here at once, before the rest of the object is
                // read.
                0 -> phoneNumber = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("phoneNumber", "phone_number", reader)
                1 -> signalStrength = intAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("signalStrength", "signal_strength", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A repeated key keeps its last value, and a missing key throws here; for example,
        // {"signal_strength": 3} fails on phone_number.
        return SimCardHeartbeat(
            phoneNumber = phoneNumber ?: throw Util.missingProperty("phoneNumber", "phone_number",
                    reader),
            signalStrength = signalStrength ?: throw Util.missingProperty("signalStrength",
                    "signal_strength", reader)
        )
    }

    /**
     * Throws on a null value instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value: SimCardHeartbeat?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("phone_number")
        stringAdapter.toJson(writer, value.phoneNumber)
        writer.name("signal_strength")
        intAdapter.toJson(writer, value.signalStrength)
        writer.endObject()
    }

    /**
     * The capacity of 38 is the label's exact length: 21 characters of prefix, 16 for the class
     * name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("SimCardHeartbeat").append(')')
    }
}
