/*
 * Converts AvailableTests to and from JSON, delegating the reports list to an adapter for
 * List<TestString> obtained from Moshi at construction. fromJson scans the object, ignores unknown
 * keys and requires reports to be present and non-null. toJson writes the single key back.
 */
package com.obnebex.testi.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AvailableTestsJsonAdapter(moshi: Moshi) : JsonAdapter<AvailableTests>() {
  private val options: JsonReader.Options = JsonReader.Options.of("reports")

  private val reportsAdapter: JsonAdapter<List<TestString>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, TestString::class.java), emptySet(),
      "reports")

  @Suppress("DEPRECATION")
  override fun fromJson(reader: JsonReader): AvailableTests? {
    reader.beginObject()
    var reports: List<TestString>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A repeated reports key overwrites the earlier list, so only the last one survives.
        0 -> reports = reportsAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("reports", "reports", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The check runs after endObject, so the whole input object is consumed before a missing
    // reports key is reported.
    return AvailableTests(
        reports = reports ?: throw Util.missingProperty("reports", "reports", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AvailableTests?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("reports")
    reportsAdapter.toJson(writer, value_.reports)
    writer.endObject()
  }

  /**
   * The 36 is only a starting capacity for the builder, not a limit on the text.
   */
  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("AvailableTests").append(')')
    }
}
