package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Reads and writes ByosDevice using the snake_case names in options. Fields absent from the JSON
 * fall back to the class's own defaults through a second constructor.
 */
class ByosDeviceJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ByosDevice>() {
    /**
     * Each name's position here is the index matched by the when branches in fromJson, so reorder
     * both together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "phone_number",
            "device_name", "status", "is_online", "created_at", "device_model", "app_version",
            "battery_level", "signal_strength", "last_seen_at", "messages_received_count",
            "updated_at", "android_id", "sim_cards", "twilio_number")

    /**
     * The last argument is the property name Moshi reports in errors. Adapters of one type are
     * shared by every property of that type.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "phoneNumber")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "deviceName")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "isOnline")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "batteryLevel")

    private val nullableListOfSimCardResponseAdapter:
            JsonAdapter<List<SimCardResponse>?> = moshi.adapter(Types.newParameterizedType(
            MutableList::class.java, SimCardResponse::class.java), emptySet(), "simCards")

    /**
     * Caches the reflective lookup of the defaults constructor. A race only repeats the lookup,
     * since every thread stores an equivalent constructor.
     */
    @Volatile
    private var constructorRef: Constructor<ByosDevice>? = null

    override fun fromJson(reader: JsonReader): ByosDevice {
        var id: Int? = null
        var phoneNumber: String? = null
        var deviceName: String? = null
        var status: String? = null
        var isOnline: Boolean? = null
        var createdAt: String? = null
        var deviceModel: String? = null
        var appVersion: String? = null
        var batteryLevel: Int? = null
        var signalStrength: Int? = null
        var lastSeenAt: String? = null
        var messagesReceivedCount: Int? = null
        var updatedAt: String? = null
        var androidId: String? = null
        var simCards: List<SimCardResponse>? = null
        var twilioNumber: String? = null
        // Every bit starts set. Reading one of the ten defaulted properties (indices 6 to 15)
        // clears bit 1 shl index. Bits still set tell the defaults constructor which parameters to
        // fill from their defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown names are skipped along with their values, so extra server fields
                    // never fail parsing.
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for a required field fails here at once. An absent one
                    // fails only after endObject.
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    // phone_number clears no bit, so an absent key and a JSON null both pass null.
                    phoneNumber = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    deviceName = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("deviceName", "device_name", reader)
                }
                3 -> {
                    status = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("status", "status", reader)
                }
                4 -> {
                    isOnline = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("isOnline", "is_online", reader)
                }
                5 -> {
                    createdAt = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("createdAt", "created_at", reader)
                }
                6 -> {
                    deviceModel = nullableStringAdapter.fromJson(reader)
                    // A duplicate key overwrites the earlier value, and the bit stays cleared.
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    appVersion = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    batteryLevel = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    signalStrength = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    lastSeenAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x400.inv()
                }
                11 -> {
                    messagesReceivedCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x800.inv()
                }
                12 -> {
                    updatedAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1000.inv()
                }
                13 -> {
                    androidId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2000.inv()
                }
                14 -> {
                    simCards = nullableListOfSimCardResponseAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4000.inv()
                }
                15 -> {
                    twilioNumber = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8000.inv()
                }
            }
        }
        // Example: with all ten optional fields present, only bits 0-5 and 16-31 stay set, which
        // is 0xffff003f. If only device_model is missing, mask0 is 0xffff007f and the defaults
        // constructor path runs.
        reader.endObject()
        // All optional properties were present: call the primary constructor directly.
        if (mask0 == 0xffff003f.toInt()) {
            return ByosDevice(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                phoneNumber = phoneNumber,
                deviceName = deviceName ?: throw Util.missingProperty("deviceName", "device_name",
                    reader),
                status = status ?: throw Util.missingProperty("status", "status", reader),
                isOnline = isOnline ?: throw Util.missingProperty("isOnline", "is_online", reader),
                createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at",
                    reader),
                deviceModel = deviceModel,
                appVersion = appVersion,
                batteryLevel = batteryLevel,
                signalStrength = signalStrength,
                lastSeenAt = lastSeenAt,
                messagesReceivedCount = messagesReceivedCount,
                updatedAt = updatedAt,
                androidId = androidId,
                simCards = simCards,
                twilioNumber = twilioNumber
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<ByosDevice> = if (constructorRef == null) {
                // These types must match ByosDevice's primary constructor parameters in order,
                // followed by the Int mask and the marker. Any change to the data class needs this
                // list updated.
                ByosDevice::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                        String::class.java, String::class.java, String::class.java,
                        Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
                        String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
                        String::class.java, Int::class.javaObjectType, String::class.java,
                        String::class.java, MutableList::class.java, String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).
                        also { constructorRef = it } } else { constructorRef!! }
            // Required values are checked in argument order, so the first missing one is the one
            // reported. The final null fills the marker slot.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                phoneNumber,
                deviceName ?: throw Util.missingProperty("deviceName", "device_name", reader),
                status ?: throw Util.missingProperty("status", "status", reader),
                isOnline ?: throw Util.missingProperty("isOnline", "is_online", reader),
                createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
                deviceModel,
                appVersion,
                batteryLevel,
                signalStrength,
                lastSeenAt,
                messagesReceivedCount,
                updatedAt,
                androidId,
                simCards,
                twilioNumber,
                mask0,
                null
           )
        }
    }

    /**
     * Writes every property, nullable ones included. Whether nulls appear in the output depends on
     * the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: ByosDevice?) {
        if (value == null) {
            // Callers that need to write a null ByosDevice must wrap this adapter with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value.id)
        writer.name("phone_number")
        nullableStringAdapter.toJson(writer, value.phoneNumber)
        writer.name("device_name")
        stringAdapter.toJson(writer, value.deviceName)
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("is_online")
        booleanAdapter.toJson(writer, value.isOnline)
        writer.name("created_at")
        stringAdapter.toJson(writer, value.createdAt)
        writer.name("device_model")
        nullableStringAdapter.toJson(writer, value.deviceModel)
        writer.name("app_version")
        nullableStringAdapter.toJson(writer, value.appVersion)
        writer.name("battery_level")
        nullableIntAdapter.toJson(writer, value.batteryLevel)
        writer.name("signal_strength")
        nullableIntAdapter.toJson(writer, value.signalStrength)
        writer.name("last_seen_at")
        nullableStringAdapter.toJson(writer, value.lastSeenAt)
        writer.name("messages_received_count")
        nullableIntAdapter.toJson(writer, value.messagesReceivedCount)
        writer.name("updated_at")
        nullableStringAdapter.toJson(writer, value.updatedAt)
        writer.name("android_id")
        nullableStringAdapter.toJson(writer, value.androidId)
        writer.name("sim_cards")
        nullableListOfSimCardResponseAdapter.toJson(writer, value.simCards)
        writer.name("twilio_number")
        nullableStringAdapter.toJson(writer, value.twilioNumber)
        writer.endObject()
    }

    /**
     * A capacity of 32 is the exact length: 21 for "GeneratedJsonAdapter(", 10 for "ByosDevice"
     * and 1 for ")".
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("ByosDevice").append(')')
    }
}
