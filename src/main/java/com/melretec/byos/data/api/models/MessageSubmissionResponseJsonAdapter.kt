/*
 * Reads and writes MessageSubmissionResponse as a JSON object with the keys "message" and
 * "message_id". fromJson accepts the keys in any order, skips unknown ones, and throws if either
 * value is null or missing. toJson rejects a null value and always writes both keys in a fixed
 * order through one shared string adapter.
 */
package com.melretec.byos.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class MessageSubmissionResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<MessageSubmissionResponse>() {
  /**
   * Index 0 maps to message and index 1 maps to message_id in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("message", "message_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")


  public override fun toString(): String = "GeneratedJsonAdapter(MessageSubmissionResponse)"

  public override fun fromJson(reader: JsonReader): MessageSubmissionResponse {
    var message: String? = null
    var messageId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null throws here; an empty string is kept as a valid value.
        0 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        1 -> messageId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageId",
            "message_id", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Either key being absent leaves its local null, so construction throws a missing-property
    // error instead of returning a partial object.
    return MessageSubmissionResponse(
        message = message ?: throw Util.missingProperty("message", "message", reader),
        messageId = messageId ?: throw Util.missingProperty("messageId", "message_id", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: MessageSubmissionResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("message")
    stringAdapter.toJson(writer, value.message)
    writer.name("message_id")
    stringAdapter.toJson(writer, value.messageId)
    writer.endObject()
  }
}
