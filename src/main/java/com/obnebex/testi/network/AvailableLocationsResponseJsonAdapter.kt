/*
 * Converts AvailableLocationsResponse to and from JSON with Moshi, handing each field to a
 * per-type adapter fetched once from the Moshi instance at construction. fromJson matches keys
 * against a fixed options table and keeps each value in a nullable local. It builds the object
 * only after the whole JSON object is read, so key order in the input does not matter. toJson
 * writes the four fields in a fixed order.
 */
package com.obnebex.testi.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AvailableLocationsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<AvailableLocationsResponse>() {
  /**
   * The positions here are what selectName returns, so this order must stay in step with branches
   * 0 to 3 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("message", "success", "response",
      "status")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "success")

  private val responseAdapter: JsonAdapter<AvailableLocationsResponse.LocationNames> =
      moshi.adapter(AvailableLocationsResponse.LocationNames::class.java, emptySet(), "response")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "status")

  @Suppress("DEPRECATION")
  override fun fromJson(reader: JsonReader): AvailableLocationsResponse? {
    reader.beginObject()
    var message: String? = null
    var success: Boolean? = null
    var response: AvailableLocationsResponse.LocationNames? = null
    var status: Int? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null under a present key fails at once rather than being treated as
        // missing.
        0 -> message = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("message", "message", reader)
        1 -> success = booleanAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("success", "success", reader)
        2 -> response = responseAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("response", "response", reader)
        3 -> status = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("status", "status", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well leaves the reader at the next key, so unknown keys are
          // ignored rather than rejected.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key absent from the input leaves its local null and raises missingProperty here, while a
    // repeated key keeps its last value.
    return AvailableLocationsResponse(
        message = message ?: throw Util.missingProperty("message", "message", reader),
        success = success ?: throw Util.missingProperty("success", "success", reader),
        response = response ?: throw Util.missingProperty("response", "response", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AvailableLocationsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.name("response")
    responseAdapter.toJson(writer, value_.response)
    writer.name("status")
    intAdapter.toJson(writer, value_.status)
    writer.endObject()
  }

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("AvailableLocationsResponse").append(')')
    }
}
