/*
 * Models a registration reply: message, success flag, integer status and the User found under the
 * "response" key, adapted by Moshi.
 */
package com.obnebex.testi.network

import com.obnebex.testi.data.User
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterResponse(
    @Json(name = "message")  val message: String,
    @Json(name = "success")  val success: Boolean,
    @Json(name = "response") val response: User,
    @Json(name = "status")   val status: Int
)
