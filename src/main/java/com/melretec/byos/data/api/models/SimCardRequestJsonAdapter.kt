package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SimCardRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SimCardRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("phone_number", "sim_slot",
      "country_hint")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "phoneNumber")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "simSlot")

  @Volatile
  private var constructorRef: Constructor<SimCardRequest>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("SimCardRequest").append(')') }

  override fun fromJson(reader: JsonReader): SimCardRequest? {
    var phoneNumber: String? = null
    var simSlot: Int? = null
    var countryHint: String? = null
    // Each set bit marks an absent field: bit 0 phone_number, bit 1 sim_slot, bit 2 country_hint.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null still clears the bit, so the parsed null is kept instead of the
          // default.
          phoneNumber = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          simSlot = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          countryHint = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All three keys seen leaves 0xfffffff8, so the primary constructor runs and no defaults
    // apply.
    if (mask0 == 0xfffffff8.toInt()) {
      return SimCardRequest(
        phoneNumber = phoneNumber,
        simSlot = simSlot,
        countryHint = countryHint
      )
    }
    // Otherwise the defaults constructor fills fields whose bits are still set. For example, only
    // phone_number present gives 0xfffffffe, so simSlot and countryHint take their defaults. The
    // lookup is cached after first use.
    val localConstructor: Constructor<SimCardRequest> = this.constructorRef ?:
        SimCardRequest::class.java.getDeclaredConstructor(String::class.java,
        Int::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
      phoneNumber,
      simSlot,
      countryHint,
      mask0,
      null
    )
  }

  /**
   * Every key is written; whether null values appear depends on the writer's serializeNulls
   * setting.
   */
  override fun toJson(writer: JsonWriter, value_: SimCardRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("phone_number")
    nullableStringAdapter.toJson(writer, value_.phoneNumber)
    writer.name("sim_slot")
    nullableIntAdapter.toJson(writer, value_.simSlot)
    writer.name("country_hint")
    nullableStringAdapter.toJson(writer, value_.countryHint)
    writer.endObject()
  }
}
