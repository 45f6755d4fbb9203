/*
 * Converts between a JSON error object and a ProblemDetails, where type, title, status and detail
 * are required and six other keys are optional. fromJson reads keys in any order into locals and
 * records in a bitmask which optional keys appeared. When all six appeared, it calls the
 * constructor directly. Otherwise it looks up, caches and calls a constructor that takes the mask
 * and fills in defaults for the absent keys. toJson writes all ten keys in a fixed order.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ProblemDetailsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ProblemDetails>() {
    /**
     * Positions 0 to 9 here are the branch numbers in fromJson, and positions 4 to 9 also fix
     * which mask bit each optional key clears, so reordering this list breaks both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "title", "status",
            "detail", "instance", "max_allowed", "current_count", "upgrade_url", "phone_number",
            "errors")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "type")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "status")

    /**
     * A nullable adapter returns null for a JSON null, while a null result from stringAdapter or
     * intAdapter is rejected in fromJson.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "instance")

    /**
     * Uses the boxed Integer type so that null can be held, unlike intAdapter, which uses the
     * primitive int.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "maxAllowed")

    private val nullableMapOfStringListOfStringAdapter: JsonAdapter<Map<String, List<String>>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Types.newParameterizedType(List::class.java, String::class.java)), emptySet(), "errors")

    /**
     * Caches the reflective constructor lookup across calls; if two threads race, each stores the
     * same constructor, so at worst the lookup is repeated.
     */
    @Volatile
    private var constructorRef: Constructor<ProblemDetails>? = null

    override fun fromJson(reader: JsonReader): ProblemDetails {
        var type: String? = null
        var title: String? = null
        var status: Int? = null
        var detail: String? = null
        var instance: String? = null
        var maxAllowed: Int? = null
        var currentCount: Int? = null
        var upgradeUrl: String? = null
        var phoneNumber: String? = null
        var errors: Map<String, List<String>>? = null
        // One bit per defaulted constructor parameter, cleared once its value has been read
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // Required keys clear no mask bit: an explicit null throws here, and absence is
                // checked only when the object is built.
                0 -> {
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                            "type", reader)
                }
                1 -> {
                    title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
                            "title", reader)
                }
                2 -> {
                    status = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                            "status", reader)
                }
                3 -> {
                    detail = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("detail",
                            "detail", reader)
                }
                // Each optional key clears its bit even when its value is JSON null, so an
                // explicit null counts as present; position n clears bit 1 shl n, so position 4
                // clears 0x10.
                4 -> {
                    instance = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    maxAllowed = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    currentCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    upgradeUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    phoneNumber = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    errors = nullableMapOfStringListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x200.inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffc0f has every bit set except 0x10 through 0x200, which is mask0 after all six
        // optional keys were read. For example, an object lacking only errors leaves 0x200 set,
        // giving 0xfffffe0f, so the reflective branch runs. The lookup's parameter types must
        // match the constructor exactly: status is a primitive int, while maxAllowed and
        // currentCount are boxed.
        if (mask0 == 0xfffffc0f.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly

            return ProblemDetails(
                type = type ?: throw Util.missingProperty("type", "type", reader),
                title = title ?: throw Util.missingProperty("title", "title", reader),
                status = status ?: throw Util.missingProperty("status", "status", reader),
                detail = detail ?: throw Util.missingProperty("detail", "detail", reader),
                instance = instance,
                maxAllowed = maxAllowed,
                currentCount = currentCount,
                upgradeUrl = upgradeUrl,
                phoneNumber = phoneNumber,
                errors = errors
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<ProblemDetails> = this.constructorRef ?:
                ProblemDetails::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, Int::class.javaPrimitiveType, String::class.java,
                    String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
                    String::class.java, String::class.java, Map::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments are the ten properties in declaration order, then mask0, whose set bits
            // mark the parameters that take their defaults, then null for the marker parameter;
            // the required values are still checked here.
            return localConstructor.newInstance(
                type ?: throw Util.missingProperty("type", "type", reader),
                title ?: throw Util.missingProperty("title", "title", reader),
                status ?: throw Util.missingProperty("status", "status", reader),
                detail ?: throw Util.missingProperty("detail", "detail", reader),
                instance,
                maxAllowed,
                currentCount,
                upgradeUrl,
                phoneNumber,
                errors,
                mask0,
                null
            )
        }
    }

    /**
     * Throws on a null ProblemDetails instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value: ProblemDetails?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("status")
        intAdapter.toJson(writer, value.status)
        writer.name("detail")
        stringAdapter.toJson(writer, value.detail)
        // Null optional values are still handed to the nullable adapters, so whether a null key
        // appears in the output depends on the writer's serializeNulls setting.
        writer.name("instance")
        nullableStringAdapter.toJson(writer, value.instance)
        writer.name("max_allowed")
        nullableIntAdapter.toJson(writer, value.maxAllowed)
        writer.name("current_count")
        nullableIntAdapter.toJson(writer, value.currentCount)
        writer.name("upgrade_url")
        nullableStringAdapter.toJson(writer, value.upgradeUrl)
        writer.name("phone_number")
        nullableStringAdapter.toJson(writer, value.phoneNumber)
        writer.name("errors")
        nullableMapOfStringListOfStringAdapter.toJson(writer, value.errors)
        writer.endObject()
    }

    /**
     * The capacity of 36 is the label's exact length: 21 characters of prefix, 14 for the class
     * name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ProblemDetails").append(')')
    }
}
