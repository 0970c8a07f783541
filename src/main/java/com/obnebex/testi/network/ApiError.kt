package com.obnebex.testi.network

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

/**
 * Used to parse API error body.
 */
class ApiError(error: Throwable) {
    var message = "An error occurred"

    init {

        if (error is HttpException) {
            // Server errors return a JSON body with a message property
            val errorBody = error.response()?.errorBody()
            // The error body can be read only once, so its text is kept in this string.
            val errorBodyString = errorBody?.string()

            val moshi = Moshi.Builder().build()
            val jsonAdapter = moshi.adapter(BaseResponse::class.java)

            if (errorBodyString != null &&
                    errorBodyString.startsWith("{") &&
                    errorBodyString.endsWith("}")) {
                // The response body looks like a JSON object

                val response = try {
                    jsonAdapter.fromJson(errorBodyString)
                } catch (e: IOException) {
                    null
                } catch (e: JsonDataException) {
                    null
                }
                // A null or failed parse leaves the default message in place.
                if (response != null) {
                    message = response.message
                }

            } else {
                // No JSON object in the response body
                message = error.message ?: message
            }
        } else if (error is SocketTimeoutException) {
            // Timeouts get a fixed retry hint instead of the exception's own message.
            message = "The request failed due to a timeout. Please try again."
        } else {
            // We're unsure how to handle other errors
            message = error.message ?: message
        }
    }
}
