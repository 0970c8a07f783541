/*
 * Models a JSON object whose reports key holds a list of TestString values.
 */
package com.obnebex.testi.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AvailableTests(
    @Json(name = "reports") val reports: List<TestString>
)
