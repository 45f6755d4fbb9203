/*
 * Converts ByosConfig to and from JSON, passing each section to an adapter taken from the supplied
 * Moshi instance when this adapter is built. Reading matches each key against a fixed options
 * table by position and skips unknown keys. It rejects an explicit JSON null for any of the five
 * required sections at once, and once the object closes it rejects any required section that never
 * appeared. The "sim_cards" list may be absent or null and then stays null. Writing puts the keys
 * out in one fixed order and refuses a null ByosConfig.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

class ByosConfigJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ByosConfig>() {
  /**
   * The position of each name is the index selectName returns, so this order must match the
   * branches in fromJson; for example "limits" is 2.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("device", "intervals", "limits", "features", "metadata", "sim_cards")

  private val nullableDeviceConfigAdapter: JsonAdapter<DeviceConfig> =
      moshi.adapter<DeviceConfig>(DeviceConfig::class.java, emptySet(), "device")

  private val nullableIntervalsConfigAdapter: JsonAdapter<IntervalsConfig> =
      moshi.adapter<IntervalsConfig>(IntervalsConfig::class.java, emptySet(), "intervals")

  private val nullableLimitsConfigAdapter: JsonAdapter<LimitsConfig> =
      moshi.adapter<LimitsConfig>(LimitsConfig::class.java, emptySet(), "limits")

  private val nullableFeaturesConfigAdapter: JsonAdapter<FeaturesConfig> =
      moshi.adapter<FeaturesConfig>(FeaturesConfig::class.java, emptySet(), "features")

  private val nullableMetadataConfigAdapter: JsonAdapter<MetadataConfig> =
      moshi.adapter<MetadataConfig>(MetadataConfig::class.java, emptySet(), "metadata")

  /**
   * Built from the parameterized type List<SimCardResponse> so that each element is read through
   * the SimCardResponse adapter, and a null result is kept rather than rejected.
   */
  private val nullableListOfSimCardResponseAdapter: JsonAdapter<List<SimCardResponse>?> =
      moshi.adapter<List<SimCardResponse>?>(
          Types.newParameterizedType(List::class.java, SimCardResponse::class.java),
          emptySet(),
          "simCards"
      )

  override fun toString(): String = "GeneratedJsonAdapter(ByosConfig)"

  override fun fromJson(reader: JsonReader): ByosConfig {
    // Locals start null so that a null after the loop means the key never appeared; a repeated key
    // overwrites the earlier value.
    var device: DeviceConfig? = null
    var intervals: IntervalsConfig? = null
    var limits: LimitsConfig? = null
    var features: FeaturesConfig? = null
    var metadata: MetadataConfig? = null
    var simCards: List<SimCardResponse>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        // An explicit null for a required section fails here, naming the field and the reader's
        // path.
        0 -> device = nullableDeviceConfigAdapter.fromJson(reader) ?: throw
            unexpectedNull("device", "device", reader)
        1 -> intervals = nullableIntervalsConfigAdapter.fromJson(reader) ?: throw
            unexpectedNull("intervals", "intervals", reader)
        2 -> limits = nullableLimitsConfigAdapter.fromJson(reader) ?: throw
            unexpectedNull("limits", "limits", reader)
        3 -> features = nullableFeaturesConfigAdapter.fromJson(reader) ?: throw
            unexpectedNull("features", "features", reader)
        4 -> metadata = nullableMetadataConfigAdapter.fromJson(reader) ?: throw
            unexpectedNull("metadata", "metadata", reader)
        // With no null check here, a JSON null or an absent key both leave simCards null.
        5 -> simCards = nullableListOfSimCardResponseAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, nested objects included, so the loop resumes at
          // the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Required sections still null fail with missingProperty in this order; for example, an object
    // with only "device" fails on "intervals".
    return ByosConfig(
        device = device ?: throw missingProperty("device", "device", reader),
        intervals = intervals ?: throw missingProperty("intervals", "intervals", reader),
        limits = limits ?: throw missingProperty("limits", "limits", reader),
        features = features ?: throw missingProperty("features", "features", reader),
        metadata = metadata ?: throw missingProperty("metadata", "metadata", reader),
        simCards = simCards,
    )
  }

  override fun toJson(writer: JsonWriter, `value`: ByosConfig?) {
    // A null config is refused instead of being written as JSON null.
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("device")
    nullableDeviceConfigAdapter.toJson(writer, `value`.device)
    writer.name("intervals")
    nullableIntervalsConfigAdapter.toJson(writer, `value`.intervals)
    writer.name("limits")
    nullableLimitsConfigAdapter.toJson(writer, `value`.limits)
    writer.name("features")
    nullableFeaturesConfigAdapter.toJson(writer, `value`.features)
    writer.name("metadata")
    nullableMetadataConfigAdapter.toJson(writer, `value`.metadata)
    writer.name("sim_cards")
    nullableListOfSimCardResponseAdapter.toJson(writer, `value`.simCards)
    writer.endObject()
  }
}
