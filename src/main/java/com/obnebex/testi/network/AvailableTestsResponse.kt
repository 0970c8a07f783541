/*
 * Models a JSON reply carrying a message, a success flag, an integer status and, under the
 * response key, a list of Location values.
 */
package com.obnebex.testi.network

import com.obnebex.testi.data.Location
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AvailableTestsResponse(
    @Json(name = "message") val message: String,
    @Json(name = "success") val success: Boolean,
    @Json(name = "response") val response: List<Location>,
    @Json(name = "status") val status: Int,
)
