/*
 * Carries a list of location strings and a device ID that defaults to DeviceIdProvider's value
 * when not given.
 */
package com.obnebex.testi.network

import com.obnebex.testi.constants.DeviceIdProvider
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Locations(
    @Json(name = "locations") val locations: List<String>,
    @Json(name = "deviceId") val deviceId: String = DeviceIdProvider.getDeviceId()
)
