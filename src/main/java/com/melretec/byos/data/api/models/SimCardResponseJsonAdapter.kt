package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SimCardResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SimCardResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "phone_number", "sim_slot",
      "signal_strength", "is_active", "status", "verification_code", "twilio_number")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "phoneNumber")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "simSlot")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "isActive")

  @Volatile
  private var constructorRef: Constructor<SimCardResponse>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("SimCardResponse").append(')') }

  override fun fromJson(reader: JsonReader): SimCardResponse? {
    var id: Int? = null
    var phoneNumber: String? = null
    var simSlot: Int? = null
    var signalStrength: Int? = null
    // false is only a placeholder; when is_active is absent its mask bit stays set and the
    // constructor supplies true.
    var isActive: Boolean = false
    var status: String? = null
    var verificationCode: String? = null
    var twilioNumber: String? = null
    // Bits 1 to 7 track the optional fields in key order; id has no bit because it has no default
    // and is checked separately.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the value read earlier.
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null id fails here; an absent id fails later with missingProperty.
          id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          phoneNumber = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          simSlot = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          signalStrength = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // is_active may be omitted, but an explicit null is rejected.
          isActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isActive",
              "is_active", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          verificationCode = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          twilioNumber = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff01 means all seven optional keys appeared, so the plain constructor is used.
    if (mask0 == 0xffffff01.toInt()) {
      return SimCardResponse(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        phoneNumber = phoneNumber,
        simSlot = simSlot,
        signalStrength = signalStrength,
        isActive = isActive,
        status = status,
        verificationCode = verificationCode,
        twilioNumber = twilioNumber
      )
    }
    // For example, only id and status present clears just bit 5, giving 0xffffffdf, so the other
    // six fields take their defaults.
    val localConstructor: Constructor<SimCardResponse> = this.constructorRef ?:
        SimCardResponse::class.java.getDeclaredConstructor(Int::class.java, String::class.java,
        Int::class.javaObjectType, Int::class.javaObjectType, Boolean::class.javaPrimitiveType,
        String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The trailing null fills the marker parameter that tells this constructor apart from the
    // primary one.
    return localConstructor.newInstance(
      id ?: throw Util.missingProperty("id", "id", reader),
      phoneNumber,
      simSlot,
      signalStrength,
      isActive,
      status,
      verificationCode,
      twilioNumber,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: SimCardResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("phone_number")
    nullableStringAdapter.toJson(writer, value_.phoneNumber)
    writer.name("sim_slot")
    nullableIntAdapter.toJson(writer, value_.simSlot)
    writer.name("signal_strength")
    nullableIntAdapter.toJson(writer, value_.signalStrength)
    writer.name("is_active")
    booleanAdapter.toJson(writer, value_.isActive)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("verification_code")
    nullableStringAdapter.toJson(writer, value_.verificationCode)
    writer.name("twilio_number")
    nullableStringAdapter.toJson(writer, value_.twilioNumber)
    writer.endObject()
  }
}
