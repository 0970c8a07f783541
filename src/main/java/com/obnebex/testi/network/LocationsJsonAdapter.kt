/*
 * Converts Locations to and from JSON with Moshi, tracking which defaulted fields arrived so that
 * the Kotlin default for deviceId applies only when its key is absent. fromJson gathers values
 * into locals and a bit mask; when deviceId was read it calls the plain constructor, otherwise it
 * calls Kotlin's synthetic defaults constructor through reflection, cached after the first lookup.
 */
package com.obnebex.testi.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class LocationsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Locations>() {

    /**
     * Indices 0 and 1 map to the when branches for locations and deviceId.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("locations", "deviceId")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(),
            "locations"
        )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "deviceId")

    /**
     * Cached synthetic constructor; Volatile makes a stored value visible to other threads, and a
     * race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Locations>? = null

    override fun fromJson(reader: JsonReader): Locations {
        reader.beginObject()

        var locations: List<String>? = null
        var deviceId: String? = null
        // Each set bit marks a constructor parameter whose default should apply; -1 starts with
        // every bit set.
        var mask = -1

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> locations = listOfStringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("locations", "locations", reader)
                1 -> {
                    deviceId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("deviceId", "deviceId", reader)
                    // Clears bit 1 for deviceId, the second parameter: -1 and 0xfffffffd give
                    // 0xfffffffd, which is -3.
                    mask = mask and 0xfffffffd.toInt()
                }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // Path 1: no defaults needed (deviceId set -> mask bit 1 cleared)
        if (mask == 0xfffffffd.toInt()) {
            // Reached only when deviceId was read, so the cast holds; locations is still required
            // and throws if absent.
            return Locations(
                locations = locations ?: throw Util.missingProperty("locations", "locations", reader),
                deviceId  = deviceId as String
            )
        }

        // Path 2: constructor with defaults
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<Locations> = constructorRef ?: Locations::class.java.getDeclaredConstructor(
            List::class.java,
            String::class.java,
            Integer.TYPE,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }

        // Here deviceId is null and bit 1 is still set, so the constructor substitutes
        // DeviceIdProvider.getDeviceId(); the trailing null fills the marker parameter.
        return localConstructor.newInstance(
            locations
                ?: throw Util.missingProperty("locations", "locations", reader),
            deviceId,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: Locations?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("locations")
        listOfStringAdapter.toJson(writer, value.locations)
        writer.name("deviceId")
        stringAdapter.toJson(writer, value.deviceId)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Locations)"
}
