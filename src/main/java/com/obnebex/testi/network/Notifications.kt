/*
 * Holds push, mail and SMS notification choices for a device; SMS defaults to false and the device
 * ID to DeviceIdProvider's value.
 */
package com.obnebex.testi.network

import com.obnebex.testi.constants.DeviceIdProvider
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Notifications(
    @Json(name = "push")  val push: Boolean,
    @Json(name = "mail")  val email: Boolean,
    @Json(name = "sms")   val sms: Boolean = false,
    @Json(name = "deviceId") val deviceId: String = DeviceIdProvider.getDeviceId()
)
