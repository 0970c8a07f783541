/*
 * Models a JSON reply whose response object carries a list of location names, beside a message, a
 * success flag and an integer status.
 */
package com.obnebex.testi.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AvailableLocationsResponse(
    @Json(name = "message") val message: String,
    @Json(name = "success") val success: Boolean,
    @Json(name = "response") val response: LocationNames,
    @Json(name = "status") val status: Int,
) {
    @JsonClass(generateAdapter = true)
    data class LocationNames(
        @Json(name = "names") val names: List<String>
    )
}
