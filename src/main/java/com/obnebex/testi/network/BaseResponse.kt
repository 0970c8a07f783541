/*
 * Models a JSON reply's message, success flag and integer status; Moshi generates its adapter from
 * the annotation.
 */
package com.obnebex.testi.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BaseResponse(
    @Json(name = "message") val message: String,
    @Json(name = "success") val success: Boolean,
    @Json(name = "status") val status: Int
)
