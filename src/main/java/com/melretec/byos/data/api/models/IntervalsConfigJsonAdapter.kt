/*
 * Converts IntervalsConfig to and from JSON, accepting its three keys in any order and ignoring
 * extra keys. fromJson gathers each value into a nullable local and builds the object only after
 * the whole JSON object is consumed. A key that never appears fails there with a missing-property
 * error, while an explicit JSON null fails as soon as it is read. toJson always writes the three
 * keys in declaration order through the same int and list adapters that reading uses.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class IntervalsConfigJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<IntervalsConfig>() {
  /**
   * Positions in this list are the indexes that selectName returns to fromJson: 0 heartbeat, 1
   * refresh, 2 retry list; any other name gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("heartbeat_seconds",
      "config_refresh_seconds", "retry_backoff_seconds")

  /**
   * A single primitive-int adapter serves both integer fields, for reading and writing alike.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "heartbeatSeconds")

  private val listOfIntAdapter: JsonAdapter<List<Int>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
      emptySet(), "retryBackoffSeconds")


  public override fun toString(): String = "GeneratedJsonAdapter(IntervalsConfig)"

  public override fun fromJson(reader: JsonReader): IntervalsConfig {
    var heartbeatSeconds: Int? = null
    var configRefreshSeconds: Int? = null
    var retryBackoffSeconds: List<Int>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null, e.g. {"heartbeat_seconds": null}, throws here rather than leaving the
        // local null.
        0 -> heartbeatSeconds = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("heartbeatSeconds", "heartbeat_seconds", reader)
        1 -> configRefreshSeconds = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("configRefreshSeconds", "config_refresh_seconds", reader)
        2 -> retryBackoffSeconds = listOfIntAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("retryBackoffSeconds", "retry_backoff_seconds", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A repeated key keeps the last value read; a key never seen leaves its local null, so the
    // object is not built and an error is thrown.
    return IntervalsConfig(
        heartbeatSeconds = heartbeatSeconds ?: throw Util.missingProperty("heartbeatSeconds",
            "heartbeat_seconds", reader),
        configRefreshSeconds = configRefreshSeconds ?: throw
            Util.missingProperty("configRefreshSeconds", "config_refresh_seconds", reader),
        retryBackoffSeconds = retryBackoffSeconds ?: throw
            Util.missingProperty("retryBackoffSeconds", "retry_backoff_seconds", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: IntervalsConfig?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("heartbeat_seconds")
    intAdapter.toJson(writer, value.heartbeatSeconds)
    writer.name("config_refresh_seconds")
    intAdapter.toJson(writer, value.configRefreshSeconds)
    writer.name("retry_backoff_seconds")
    listOfIntAdapter.toJson(writer, value.retryBackoffSeconds)
    writer.endObject()
  }
}
