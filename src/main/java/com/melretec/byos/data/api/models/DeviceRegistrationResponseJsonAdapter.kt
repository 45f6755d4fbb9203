/*
 * Converts DeviceRegistrationResponse to and from a JSON object, following the same pattern as the
 * request adapter but over ten keys. fromJson reads recognised keys into local variables and
 * ignores unknown ones. For android_id, sim_cards and twilio_number it also clears bits in mask0.
 * After the object closes, mask0 chooses between the direct constructor and the reflective
 * defaults constructor, which is cached in constructorRef. phone_number is nullable but has no
 * mask bit, so a missing phone_number simply yields null. toJson writes all ten keys in
 * declaration order.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceRegistrationResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceRegistrationResponse>() {
    /**
     * The position of each key here is the index that selectName returns, and the when branches
     * below rely on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "phone_number",
        "device_name", "device_model", "app_version", "status", "created_at", "android_id",
        "sim_cards", "twilio_number")

    /**
     * A missing or null id is reported through the checks in fromJson, because the boxed Int local
     * starts out as null.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "phoneNumber")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "deviceName")

    /**
     * Element decoding is delegated to whatever adapter the Moshi instance provides for
     * SimCardResponse.
     */
    private val nullableListOfSimCardResponseAdapter:
            JsonAdapter<List<SimCardResponse>?> = moshi.adapter(Types.newParameterizedType(
            List::class.java, SimCardResponse::class.java), emptySet(), "simCards")

    /**
     * Filled on the first response that lacks android_id, sim_cards or twilio_number, and then
     * reused by later reads.
     */
    @Volatile
    private var constructorRef: Constructor<DeviceRegistrationResponse>? = null

    public override fun fromJson(reader: JsonReader): DeviceRegistrationResponse {
        var id: Int? = null
        var phoneNumber: String? = null
        var deviceName: String? = null
        var deviceModel: String? = null
        var appVersion: String? = null
        var status: String? = null
        var createdAt: String? = null
        var androidId: String? = null
        var simCards: List<SimCardResponse>? = null
        var twilioNumber: String? = null
        // Bits 7, 8 and 9 correspond to androidId, simCards and twilioNumber, the parameters at
        // positions 7 to 9; any other bit that stays set has no effect, because those parameters
        // have no default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName leaves an unknown name unconsumed, so skipName must come before
                    // skipValue.
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for a required key throws at once here, and a later duplicate key
                // overwrites the earlier value.
                0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                // No mask bit is needed, since phoneNumber has no default; when the key is absent,
                // the local stays null and is passed as null.
                1 -> phoneNumber = nullableStringAdapter.fromJson(reader)
                2 -> deviceName = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("deviceName", "device_name", reader)
                3 -> deviceModel = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("deviceModel", "device_model", reader)
                4 -> appVersion = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("appVersion", "app_version", reader)
                5 -> status = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("status", "status", reader)
                6 -> createdAt = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("createdAt", "created_at", reader)
                7 -> {
                    androidId = nullableStringAdapter.fromJson(reader)
                    // 0xffffff7f clears bit 7 (0x80); the two masks below clear bit 8 (0x100) and
                    // bit 9 (0x200).
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    simCards = nullableListOfSimCardResponseAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    twilioNumber = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffc7f is -1 with bits 7, 8 and 9 cleared (~0x380), so the direct constructor is
        // used only when all three optional keys appeared, even if their values were null.
        if (mask0 == 0xfffffc7f.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return DeviceRegistrationResponse(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                phoneNumber = phoneNumber,
                deviceName = deviceName ?: throw Util.missingProperty("deviceName",
                        "device_name", reader),
                deviceModel = deviceModel ?: throw Util.missingProperty("deviceModel",
                        "device_model", reader),
                appVersion = appVersion ?: throw Util.missingProperty("appVersion", "app_version",
                        reader),
                status = status ?: throw Util.missingProperty("status", "status", reader),
                createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at",
                        reader),
                androidId = androidId,
                simCards = simCards,
                twilioNumber = twilioNumber
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            var localConstructor = constructorRef
            // The lookup lists ten parameter types, then the Int mask and
            // DefaultConstructorMarker, matching the signature Kotlin generates for constructors
            // with default arguments.
            if (localConstructor == null) {
                localConstructor = DeviceRegistrationResponse::class.java.getDeclaredConstructor(
                    Int::class.javaPrimitiveType, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, List::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                constructorRef = localConstructor
            }
            // Example: a payload with android_id and sim_cards but no twilio_number leaves mask0 =
            // 0xfffffe7f, so only bit 9 is set and twilioNumber receives its default of null.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                phoneNumber,
                deviceName ?: throw Util.missingProperty("deviceName", "device_name", reader),
                deviceModel ?: throw Util.missingProperty("deviceModel", "device_model", reader),
                appVersion ?: throw Util.missingProperty("appVersion", "app_version", reader),
                status ?: throw Util.missingProperty("status", "status", reader),
                createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
                androidId,
                simCards,
                twilioNumber,
                mask0,
                null
            )

        }
    }

    public override fun toJson(writer: JsonWriter, value: DeviceRegistrationResponse?) {
        // Writing a null value is refused here; wrapping the adapter with nullSafe() covers null
        // values.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value.id)
        writer.name("phone_number")
        nullableStringAdapter.toJson(writer, value.phoneNumber)
        writer.name("device_name")
        stringAdapter.toJson(writer, value.deviceName)
        writer.name("device_model")
        stringAdapter.toJson(writer, value.deviceModel)
        writer.name("app_version")
        stringAdapter.toJson(writer, value.appVersion)
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("created_at")
        stringAdapter.toJson(writer, value.createdAt)
        writer.name("android_id")
        nullableStringAdapter.toJson(writer, value.androidId)
        writer.name("sim_cards")
        // A null simCards list is written as a null value, which the writer may drop depending on
        // serializeNulls; otherwise each element is written by the SimCardResponse adapter.
        nullableListOfSimCardResponseAdapter.toJson(writer, value.simCards)
        writer.name("twilio_number")
        nullableStringAdapter.toJson(writer, value.twilioNumber)
        writer.endObject()
    }

    public override fun toString(): String = buildString {
        append("GeneratedJsonAdapter(").append("DeviceRegistrationResponse").append(')') }
}
