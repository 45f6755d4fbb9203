/*
 * Converts DeviceRegistrationRequest to and from a JSON object with snake_case keys. fromJson
 * reads the keys once and keeps each recognised value in a local variable. For each of the last
 * three keys it sees, it also clears one bit in mask0. After the object closes, that mask decides
 * whether to call the plain constructor or a cached, reflectively found defaults constructor.
 * toJson writes all six keys in a fixed order, and the cached constructor is the only state shared
 * between calls.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceRegistrationRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceRegistrationRequest>() {
    /**
     * Index order matters: selectName returns the position of the matched key here, and the when
     * branches in fromJson depend on these positions.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sim_slots", "device_model",
        "app_version", "device_name", "android_id", "country_hint")

    /**
     * The last argument to each moshi.adapter call is a property name, used in Moshi's error
     * messages; stringAdapter is also reused for appVersion.
     */
    private val listOfIntAdapter: JsonAdapter<List<Int>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
            emptySet(), "simSlots")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "deviceModel")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "deviceName")

    /**
     * Lazily filled on the first read that lacks an optional key; two threads may each look it up,
     * and either result is kept.
     */
    @Volatile
    private var constructorRef: Constructor<DeviceRegistrationRequest>? = null

    public override fun fromJson(reader: JsonReader): DeviceRegistrationRequest {
        var simSlots: List<Int>? = null
        var deviceModel: String? = null
        var appVersion: String? = null
        var deviceName: String? = null
        var androidId: String? = null
        var countryHint: String? = null
        // Starts with every bit set; bits 3, 4 and 5 match the constructor positions of
        // deviceName, androidId and countryHint, and a bit left set tells the defaults constructor
        // to use that parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An unmatched name is not consumed by selectName, so both the name and its
                    // value must be skipped; unknown keys are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null for a required key fails here with unexpectedNull, while
                // an absent key fails later with missingProperty; a repeated key keeps its last
                // value.
                0 -> simSlots = listOfIntAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("simSlots", "sim_slots", reader)
                1 -> deviceModel = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("deviceModel", "device_model", reader)
                2 -> appVersion = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("appVersion", "app_version", reader)
                3 -> {
                    deviceName = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the JSON value is null, so an explicit null is
                    // passed on and overrides the default.
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    androidId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    countryHint = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
            }
        }
        reader.endObject()
        // 0xffffffc7 is -1 with bits 3, 4 and 5 cleared, so this branch runs only when all three
        // optional keys were present.
        if (mask0 == 0xffffffc7.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return DeviceRegistrationRequest(
                simSlots = simSlots ?: throw Util.missingProperty("simSlots", "sim_slots", reader),
                deviceModel = deviceModel ?: throw Util.missingProperty("deviceModel", "device_model", reader),
                appVersion = appVersion ?: throw Util.missingProperty("appVersion", "app_version", reader),
                deviceName = deviceName,
                androidId = androidId,
                countryHint = countryHint
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            var localConstructor = constructorRef
            // Kotlin's defaults constructor takes the six parameters, then an Int bitmask and a
            // DefaultConstructorMarker, which is why the lookup lists eight types.
            if (localConstructor == null) {
                localConstructor = DeviceRegistrationRequest::class.java.getDeclaredConstructor(
                    List::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                constructorRef = localConstructor
            }
            // Example: JSON with only android_id among the optional keys gives mask0 = 0xffffffef,
            // so bits 3 and 5 stay set and deviceName and countryHint take their declared
            // defaults; the trailing null fills the marker slot.
            return localConstructor.newInstance(
                simSlots ?: throw Util.missingProperty("simSlots", "sim_slots", reader),
                deviceModel ?: throw Util.missingProperty("deviceModel", "device_model", reader),
                appVersion ?: throw Util.missingProperty("appVersion", "app_version", reader),
                deviceName,
                androidId,
                countryHint,
                mask0,
                null
            )

        }
    }

    /**
     * Writing a null value itself is rejected here; wrapping the adapter with nullSafe() handles
     * null values instead.
     */
    public override fun toJson(writer: JsonWriter, value: DeviceRegistrationRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All keys are always named; whether a null property appears in the output depends on the
        // writer's serializeNulls setting.
        writer.name("sim_slots")
        listOfIntAdapter.toJson(writer, value.simSlots)
        writer.name("device_model")
        stringAdapter.toJson(writer, value.deviceModel)
        writer.name("app_version")
        stringAdapter.toJson(writer, value.appVersion)
        writer.name("device_name")
        nullableStringAdapter.toJson(writer, value.deviceName)
        writer.name("android_id")
        nullableStringAdapter.toJson(writer, value.androidId)
        writer.name("country_hint")
        nullableStringAdapter.toJson(writer, value.countryHint)
        writer.endObject()
    }

    public override fun toString(): String = buildString {
        append("GeneratedJsonAdapter(").append("DeviceRegistrationRequest").append(')') }
}
