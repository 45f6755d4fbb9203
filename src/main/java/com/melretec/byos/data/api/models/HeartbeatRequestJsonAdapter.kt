/*
 * Converts HeartbeatRequest to and from JSON, including four properties that have Kotlin default
 * values. fromJson reads keys into locals through type-specific adapters and records in a bitmask
 * which defaulted properties actually appeared. When all four appeared it calls the normal
 * constructor. Otherwise it reflectively calls the defaults constructor with the mask, so absent
 * properties get their declared defaults. That constructor is looked up once and cached in a
 * volatile field shared by later calls, and toJson writes all six keys in a fixed order.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HeartbeatRequestJsonAdapter(moshi: Moshi) : JsonAdapter<HeartbeatRequest>() {
    /**
     * Each key's position is both the index selectName returns and, for positions 2 to 5, the mask
     * bit cleared below, so reordering keys means updating both.
     */
    @Suppress("PrivatePropertyName")
    private val options: JsonReader.Options = JsonReader.Options.of("battery_level", "signal_strength",
            "sim_cards", "is_in_doze_mode", "fcm_token", "analytics_consent")

    /**
     * Shared by battery_level and signal_strength; neither has a default, so an absent key and a
     * JSON null both yield null.
     */
    @Suppress("PrivatePropertyName")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
            "batteryLevel")

    @Suppress("PrivatePropertyName")
    private val nullableListOfSimCardHeartbeatAdapter: JsonAdapter<List<SimCardHeartbeat>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, SimCardHeartbeat::class.java), emptySet(),
            "simCards")

    /**
     * Non-null adapter: is_in_doze_mode may be omitted but not sent as JSON null.
     */
    @Suppress("PrivatePropertyName")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
            "isInDozeMode")

    @Suppress("PrivatePropertyName")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "fcmToken")

    @Suppress("PrivatePropertyName")
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
            emptySet(), "analyticsConsent")

    /**
     * Filled on first use of the reflective path. Volatile so a thread that sees it set also sees
     * the stored reference; concurrent first calls may each look it up, and the last one stored is
     * kept.
     */
    @Volatile
    private var constructorRef: Constructor<HeartbeatRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(HeartbeatRequest)"

    override fun fromJson(reader: JsonReader): HeartbeatRequest {
        var batteryLevel: Int? = null
        var signalStrength: Int? = null
        var simCards: List<SimCardHeartbeat>? = null
        var isInDozeMode: Boolean = false
        var fcmToken: String? = null
        var analyticsConsent: Boolean? = null
        // Starts with every bit set. Each defaulted property found clears its bit (sim_cards bit
        // 2, is_in_doze_mode bit 3, fcm_token bit 4, analytics_consent bit 5), so a bit still set
        // means that property takes its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    batteryLevel = nullableIntAdapter.fromJson(reader)
                }
                1 -> {
                    signalStrength = nullableIntAdapter.fromJson(reader)
                }
                2 -> {
                    simCards = nullableListOfSimCardHeartbeatAdapter.fromJson(reader)
                    // The bit is cleared even when the value is JSON null, so an explicit null is
                    // passed through instead of being replaced by the default.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // A JSON null throws here, while an absent key leaves bit 3 set and the
                    // default applies.
                    isInDozeMode = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isInDozeMode",
                            "is_in_doze_mode", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    fcmToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    analyticsConsent = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffffc3 is -1 with bits 2 to 5 cleared, so all four defaulted keys were present; bits
        // 0 and 1 stay set but belong to properties without defaults. For example, a body with
        // only battery_level and sim_cards leaves the mask at 0xfffffffb and takes the reflective
        // path, with defaults for the other three.
        if (mask0 == 0xffffffc3.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return HeartbeatRequest(
                batteryLevel = batteryLevel,
                signalStrength = signalStrength,
                simCards = simCards,
                isInDozeMode = isInDozeMode,
                fcmToken = fcmToken,
                analyticsConsent = analyticsConsent
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<HeartbeatRequest> = this.constructorRef ?:
                    HeartbeatRequest::class.java.getDeclaredConstructor(Int::class.javaObjectType,
                    Int::class.javaObjectType, List::class.java, Boolean::class.javaPrimitiveType, String::class.java,
                    Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the declared parameter order, then the mask and a null marker. The
            // parameter types in the lookup above must match HeartbeatRequest's constructor
            // exactly, or the lookup throws on first use.
            return localConstructor.newInstance(
                batteryLevel,
                signalStrength,
                simCards,
                isInDozeMode,
                fcmToken,
                analyticsConsent,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    /**
     * All six keys are written, including those holding null; whether null values reach the output
     * depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: HeartbeatRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("battery_level")
        nullableIntAdapter.toJson(writer, value_.batteryLevel)
        writer.name("signal_strength")
        nullableIntAdapter.toJson(writer, value_.signalStrength)
        writer.name("sim_cards")
        nullableListOfSimCardHeartbeatAdapter.toJson(writer, value_.simCards)
        writer.name("is_in_doze_mode")
        booleanAdapter.toJson(writer, value_.isInDozeMode)
        writer.name("fcm_token")
        nullableStringAdapter.toJson(writer, value_.fcmToken)
        writer.name("analytics_consent")
        nullableBooleanAdapter.toJson(writer, value_.analyticsConsent)
        writer.endObject()
    }
}
