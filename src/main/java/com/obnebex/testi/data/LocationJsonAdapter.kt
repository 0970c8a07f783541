/*
 * Converts Location to and from JSON with Moshi's streaming reader and writer. Key matching uses a
 * prebuilt options table, and its index order drives the branches in fromJson. Three delegate
 * adapters taken from the Moshi instance handle strings, string lists and integer lists. Reading
 * collects each field into a nullable local and builds the Location only after the whole object is
 * consumed, so a missing key or an explicit null fails with a JsonDataException. Writing emits
 * every property in a fixed order and rejects a null Location.
 */
package com.obnebex.testi.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class LocationJsonAdapter(moshi: Moshi) : JsonAdapter<Location>() {

    /**
     * The position in this list is the index that selectName returns, so reordering or inserting a
     * name means renumbering the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "_id", "name", "dates", "datesUT", "postCode", "_created",
        "_updated"
    )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "_id")

    private val listStringAdapter: JsonAdapter<List<String>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(), "dates"
    )

    /**
     * Int::class.javaObjectType asks for java.lang.Integer because list elements are boxed; the
     * primitive int type would not describe List<Int>.
     */
    private val listIntAdapter: JsonAdapter<List<Int>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
        emptySet(), "datesUT"
    )

    override fun fromJson(reader: JsonReader): Location {
        var id: String? = null
        var name: String? = null
        var dates: List<String>? = null
        var datesUT: List<Int>? = null
        var postCode: String? = null
        var created: String? = null
        var updated: String? = null

        reader.beginObject()
        // A key that appears twice overwrites the earlier value, so the last occurrence wins.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // unexpectedNull receives the property name, the JSON name and the reader for its
                // path; both names are equal here because the keys mirror the properties.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "_id", "_id", reader
                )
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "name", "name", reader
                )
                2 -> dates = listStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "dates", "dates", reader
                )
                3 -> datesUT = listIntAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "datesUT", "datesUT", reader
                )
                4 -> postCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "postCode", "postCode", reader
                )
                5 -> created = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "_created", "_created", reader
                )
                6 -> updated = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "_updated", "_updated", reader
                )
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName is needed first because selectName leaves an unmatched name
                    // unconsumed; skipValue then discards the whole value, whether nested or not.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Any required field that never appeared throws missingProperty. For example, an object
        // with only _id and name fails at dates, the first absent field in argument order.
        return Location(
            _id = id ?: throw Util.missingProperty("_id", "_id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            dates = dates ?: throw Util.missingProperty("dates", "dates", reader),
            datesUT = datesUT ?: throw Util.missingProperty(
                "datesUT", "datesUT", reader
            ),
            postCode = postCode ?: throw Util.missingProperty(
                "postCode", "postCode", reader
            ),
            _created = created ?: throw Util.missingProperty(
                "_created", "_created", reader
            ), _updated = updated ?: throw Util.missingProperty(
                "_updated", "_updated", reader
            )
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: Location?
    ) {
        // This adapter never writes JSON null for a Location itself; nullSafe() handles null
        // before this method is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is always written, so output read back through fromJson never reaches
        // missingProperty.
        writer.beginObject()
        writer.name("_id")
        stringAdapter.toJson(writer, value_._id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("dates")
        listStringAdapter.toJson(writer, value_.dates)
        writer.name("datesUT")
        listIntAdapter.toJson(writer, value_.datesUT)
        writer.name("postCode")
        stringAdapter.toJson(writer, value_.postCode)
        writer.name("_created")
        stringAdapter.toJson(writer, value_._created)
        writer.name("_updated")
        stringAdapter.toJson(writer, value_._updated)
        writer.endObject()
    }

    /**
     * Identifies the adapter in debug output as GeneratedJsonAdapter(Location); 30 is only the
     * builder's initial capacity.
     */
    override fun toString(): String =
        buildString(30) {
            append("GeneratedJsonAdapter(").append("Location").append(')')
        }
}
