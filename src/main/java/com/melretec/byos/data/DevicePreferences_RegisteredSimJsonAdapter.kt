/*
 * Converts DevicePreferences.RegisteredSim to and from a JSON object with the keys phone_number,
 * sim_slot, server_sim_card_id, is_active and status. fromJson matches each key by its index in
 * options, decodes the value with a nullable-string, nullable-int or boolean adapter, and skips
 * unknown keys. A bit mask records which of the two defaulted fields appeared. If both appeared,
 * the primary constructor is called; otherwise Kotlin's defaults constructor is used, looked up
 * once by reflection and cached in constructorRef. toJson writes the five keys in a fixed order.
 */
package com.melretec.byos.data

import com.melretec.byos.data.DevicePreferences.RegisteredSim
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DevicePreferences_RegisteredSimJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RegisteredSim>() {
  /**
   * selectName returns indices 0 to 4 in this order, and the when branches in fromJson rely on it;
   * -1 means the key is not listed.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("phone_number", "sim_slot",
      "server_sim_card_id", "is_active", "status")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "phoneNumber")

  private val nullableIntAdapter: JsonAdapter<Int?> =
      moshi.adapter(Int::class.javaObjectType, emptySet(), "simSlot")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isActive")

  @Volatile
  private var constructorRef: Constructor<RegisteredSim>? = null

  override fun fromJson(reader: JsonReader): RegisteredSim {
    var phoneNumber: String? = null
    var simSlot: Int? = null
    var serverSimCardId: Int? = null
    // Placeholder only: when is_active is absent, mask bit 3 stays set and the defaults
    // constructor substitutes true, ignoring this false.
    var isActive: Boolean? = false
    var status: String? = null
    // All bits start set; bit 3 (isActive) and bit 4 (status) are cleared as those keys are read,
    // since they are the two parameters with defaults.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> phoneNumber = nullableStringAdapter.fromJson(reader)
        1 -> simSlot = nullableIntAdapter.fromJson(reader)
        2 -> serverSimCardId = nullableIntAdapter.fromJson(reader)
        3 -> {
          // A JSON null for is_active is an error, not a fall-back to the default.
          isActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isActive",
              "is_active", reader)
          mask = mask and 0xfffffff7.toInt()
        }
        4 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffe7 is -1 with bits 3 and 4 cleared, meaning both keys were seen. For example, an
    // object with only phone_number keeps mask at -1 and takes the reflective path.
    if (mask == 0xffffffe7.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return RegisteredSim(
          phoneNumber = phoneNumber,
          simSlot = simSlot,
          serverSimCardId = serverSimCardId,
          isActive = isActive!!,
          status = status
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor of Kotlin
      @Suppress("UNCHECKED_CAST")
      var localConstructor = constructorRef
      if (localConstructor == null) {
        // The lookup signature is the five property types, then the int mask and the marker type;
        // it must match RegisteredSim's parameter list exactly and changes whenever a property is
        // added or reordered.
        localConstructor = RegisteredSim::class.java.getDeclaredConstructor(
          String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
          Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // Set bits in mask make the constructor use the declared defaults (isActive true, status
      // null); the final null fills the marker parameter.
      return localConstructor.newInstance(
          phoneNumber,
          simSlot,
          serverSimCardId,
          isActive,
          status,
          mask,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: RegisteredSim?) {
    if (value == null) {
      // Null is rejected here rather than written as JSON null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("phone_number")
    nullableStringAdapter.toJson(writer, value.phoneNumber)
    writer.name("sim_slot")
    nullableIntAdapter.toJson(writer, value.simSlot)
    writer.name("server_sim_card_id")
    nullableIntAdapter.toJson(writer, value.serverSimCardId)
    writer.name("is_active")
    booleanAdapter.toJson(writer, value.isActive)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.endObject()
  }

  override fun toString(): String = buildString(53) {
      append("GeneratedJsonAdapter(").append("DevicePreferences.RegisteredSim").append(')') }
}
