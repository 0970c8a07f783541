/*
 * Holds one location record that is both a Room row in the locations table, keyed by _id, and a
 * Moshi JSON object whose keys match the property names.
 */
package com.obnebex.testi.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Entity(tableName = "locations")
data class Location(
    @PrimaryKey
    @Json(name = "_id")
    val _id: String,
    @Json(name = "name")
    val name: String,
    @Json(name = "dates")
    val dates: List<String>,
    @Json(name = "datesUT")
    val datesUT: List<Int>,
    @Json(name = "postCode")
    val postCode: String,
    @Json(name = "_created")
    val _created: String,
    @Json(name = "_updated")
    val _updated: String
)
