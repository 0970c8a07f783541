package com.obnebex.testi.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Location(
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
