/*
 * Converts AvailableTestsResponse to and from JSON with Moshi, using one adapter per field type
 * fetched once in the constructor. fromJson walks the object key by key, storing each recognised
 * value in a nullable local and skipping the rest. It then checks that all four values were seen
 * before building the result. toJson needs a non-null value and emits message, success, response
 * and status in that order.
 */
package com.obnebex.testi.network

import com.obnebex.testi.data.Location
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AvailableTestsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<AvailableTestsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("message", "success", "response",
      "status")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "success")

  /**
   * Although named reportsAdapter, this handles the response key as a List<Location>, with the
   * element type kept through Types.newParameterizedType.
   */
  private val reportsAdapter: JsonAdapter<List<Location>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Location::class.java), emptySet(),
      "response")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "status")

  @Suppress("DEPRECATION")
  override fun fromJson(reader: JsonReader): AvailableTestsResponse? {
    reader.beginObject()
    var message: String? = null
    var success: Boolean? = null
    var response: List<Location>? = null
    var status: Int? = null
    // The loop runs until the object has no more keys, and selectName gives 0 to 3 by position in
    // options, or -1 for any other key.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> message = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("message", "message", reader)
        1 -> success = booleanAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("success", "success", reader)
        2 -> response = reportsAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("response", "response", reader)
        3 -> status = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("status", "status", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole value, including any nested object or array, so unknown
          // keys of any shape are tolerated.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Fields are checked in declaration order, so when several keys are missing the exception
    // names message first, then success, response and status.
    return AvailableTestsResponse(
        message = message ?: throw Util.missingProperty("message", "message", reader),
        success = success ?: throw Util.missingProperty("success", "success", reader),
        response = response ?: throw Util.missingProperty("response", "response", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AvailableTestsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.name("response")
    reportsAdapter.toJson(writer, value_.response)
    writer.name("status")
    intAdapter.toJson(writer, value_.status)
    writer.endObject()
  }

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("AvailableTestsResponse").append(')')
    }
}
