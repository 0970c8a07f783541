/*
 * Reads and writes the LocationNames wrapper, an object with one names key holding a list of
 * strings. The list adapter is built from a parameterized List<String> type. Unknown keys are
 * skipped, and the names key is required and must not be null.
 */
package com.obnebex.testi.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AvailableLocationsResponse_LocationNamesJsonAdapter(moshi: Moshi) :
    JsonAdapter<AvailableLocationsResponse.LocationNames>() {
  private val options: JsonReader.Options = JsonReader.Options.of("names")

  /**
   * Types.newParameterizedType keeps the String element type, which List::class.java alone would
   * lose to erasure.
   */
  private val namesAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "names")

  @Suppress("DEPRECATION")
  override fun fromJson(reader: JsonReader): AvailableLocationsResponse.LocationNames? {
    reader.beginObject()
    var names: List<String>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> names = namesAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("names", "names", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If names never appeared, missingProperty is thrown here, while an empty JSON array still
    // yields an empty list.
    return AvailableLocationsResponse.LocationNames(
        names = names ?: throw Util.missingProperty("names", "names", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AvailableLocationsResponse.LocationNames?) {
    // Null input is refused, so callers that need null must wrap this adapter with nullSafe, as
    // the message says.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("names")
    namesAdapter.toJson(writer, value_.names)
    writer.endObject()
  }

  override fun toString(): String = buildString(62) {
      append("GeneratedJsonAdapter(").append("AvailableLocationsResponse.LocationNames").append(')')
    }
}
