/*
 * Routes a JSON result from the ServiceLocator to one of three callbacks. A blocked response or
 * the "unknown" error code goes to the error callback, and any other non-empty error code goes to
 * the known-error callback tagged "ondevice". A response that carries a user goes to the success
 * callback. Only responses with done set true are handled; any other response leads to no callback
 * at all. The success payload is a new object that holds the user and, when present, the
 * locations-to-dates mapping.
 */
package com.obnebex.testi.activities

import com.obnebex.testi.network.ServiceLocator
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Dispatches a finished result to the error, known-error or success callback.
 */
class JsonResponseHandler(private val errorCallback: ((String) -> Unit)?, private val successCallback: ((JSONObject) -> Unit)?, private val knownErrorCallback: ((String, String) -> Unit)?) : ServiceLocator.JsonCallback {

    override fun onResult(response: JSONObject) {
        if (response.has("done") && response.getBoolean("done")) {
            if (response.has("blocked") && response.getBoolean("blocked")) {
                errorCallback?.invoke("blocked")
            } else {

                // getString throws JSONException when "error" is missing, so a response with done
                // set must carry the key, even if it is empty.
                val err = response.getString("error")
                if (err.isNotEmpty()) {
                    if (err != "unknown") {
                        Timber.d("Err is known, report to user")
                        knownErrorCallback?.invoke(err, "ondevice")
                    } else {
                        errorCallback?.invoke("Unknown error")
                    }
                } else {
                    // Example: {"done":true,"error":"","user":{...}} succeeds here; the same
                    // response without "user" sends a parse-failure message to the error callback.
                    val user = if (response.has("user")) response.getJSONObject("user") else null

                    if (user != null) {
                        Timber.d("user parsed ok, $user")
                        val data = JSONObject()
                        data.put("user", user)
                        try {
                            // getJSONObject throws when the mapping is absent, and the empty catch
                            // then leaves it out of the payload; the null check below never sees
                            // that case.
                            val datesToLocations = response.getJSONObject("locations_to_dates_mapping")
                            if (datesToLocations != null) {
                                Timber.d("dates parsed ok, $datesToLocations")
                                data.put("locations_to_dates_mapping", datesToLocations)
                            }
                        } catch (e: JSONException) {
                        }

                        successCallback?.invoke(data)
                    } else {
                        errorCallback?.invoke("Failed to parse user details")
                    }
                }
            }
        }
    }

    override fun onError(err: String) {
        errorCallback?.invoke(err)
    }
}
