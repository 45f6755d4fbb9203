/*
 * Converts LimitsConfig to and from JSON, accepting its five integer keys in any order and
 * skipping unknown keys. fromJson fills nullable locals while it walks the object and constructs
 * the result only once the closing brace is consumed. A JSON null for any field throws
 * immediately, and a key that never appears throws a missing-property error at construction.
 * toJson writes all five keys in declaration order, so a round trip reproduces the same key order
 * however the input was ordered.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class LimitsConfigJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LimitsConfig>() {
  /**
   * Each name's position is the branch index that fromJson matches on: 0 through 4 follow
   * declaration order, and -1 means the name is unknown.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("max_devices", "current_devices",
      "monthly_messages", "current_month_messages", "remaining_messages")

  /**
   * A single int adapter handles all five fields, so every value must parse as a JSON number that
   * fits an Int.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "maxDevices")


  public override fun toString(): String = "GeneratedJsonAdapter(LimitsConfig)"

  public override fun fromJson(reader: JsonReader): LimitsConfig {
    var maxDevices: Int? = null
    var currentDevices: Int? = null
    var monthlyMessages: Int? = null
    var currentMonthMessages: Int? = null
    var remainingMessages: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Matching is by exact key name; for example "maxDevices" in camelCase does not match and is
      // skipped as unknown.
      when (reader.selectName(options)) {
        0 -> maxDevices = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("maxDevices",
            "max_devices", reader)
        1 -> currentDevices = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("currentDevices",
            "current_devices", reader)
        2 -> monthlyMessages = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("monthlyMessages",
            "monthly_messages", reader)
        3 -> currentMonthMessages = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("currentMonthMessages", "current_month_messages", reader)
        4 -> remainingMessages = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("remainingMessages", "remaining_messages", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A field whose key is absent stays null here and throws; if a key was repeated, its last
    // value is the one used.
    return LimitsConfig(
        maxDevices = maxDevices ?: throw Util.missingProperty("maxDevices", "max_devices", reader),
        currentDevices = currentDevices ?: throw Util.missingProperty("currentDevices",
            "current_devices", reader),
        monthlyMessages = monthlyMessages ?: throw Util.missingProperty("monthlyMessages",
            "monthly_messages", reader),
        currentMonthMessages = currentMonthMessages ?: throw
            Util.missingProperty("currentMonthMessages", "current_month_messages", reader),
        remainingMessages = remainingMessages ?: throw
            Util.missingProperty("remainingMessages", "remaining_messages", reader)
    )
  }

  /**
   * A null value is rejected rather than written as JSON null; nullSafe() wraps the adapter to
   * allow null.
   */
  public override fun toJson(writer: JsonWriter, value: LimitsConfig?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("max_devices")
    intAdapter.toJson(writer, value.maxDevices)
    writer.name("current_devices")
    intAdapter.toJson(writer, value.currentDevices)
    writer.name("monthly_messages")
    intAdapter.toJson(writer, value.monthlyMessages)
    writer.name("current_month_messages")
    intAdapter.toJson(writer, value.currentMonthMessages)
    writer.name("remaining_messages")
    intAdapter.toJson(writer, value.remainingMessages)
    writer.endObject()
  }
}
