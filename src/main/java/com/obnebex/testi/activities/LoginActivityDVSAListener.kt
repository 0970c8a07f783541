/*
 * Turns events from a DVSA web view client into exactly one of three caller callbacks: fall back
 * to the server, succeed with parsed user data, or report a known login error. onError always goes
 * to the fallback. onPageEvent ignores events until "done" is true, then checks "blocked", then
 * the "error" string. Each callback is nullable, so if a handler is absent, that outcome is
 * dropped without a trace.
 */
package com.obnebex.testi.activities

import com.obnebex.testi.network.webview.DVSAWebViewClientListener

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class LoginActivityDVSAListener(
        private val onServerFallback: ((String) -> Unit)?,
        private val onJSCodeSuccess: ((JSONObject) -> Unit)?,
        private val onLoginError: ((String, String) -> Unit)?
) : DVSAWebViewClientListener {

    override fun onError(err: String) {
        onServerFallback?.invoke(err)
    }

    override fun onPageEvent(jsonObject: JSONObject) {
        // Events that lack the done flag, or have it set to false, are treated as unfinished and
        // produce no callback.
        if (!jsonObject.has("done") || !jsonObject.getBoolean("done")) {
            return
        }

        if (jsonObject.has("blocked") && jsonObject.getBoolean("blocked")) {
            onServerFallback?.invoke("blocked")
        } else {
            // A done, unblocked event must carry an "error" key, because getString throws
            // JSONException otherwise. An empty string means success, so an error of "" has length
            // 0 and leads to user parsing.
            when (jsonObject.getString("error").length) {
                0 -> {

                    val user = if (jsonObject.has("user"))
                        jsonObject.getJSONObject("user")
                    else null

                    if (user == null) {
                        onServerFallback?.invoke("Failed to parse user details")
                    } else {
                        Timber.d("user parsed ok, $user")
                        // The success payload is rebuilt here, so only "user" and the optional
                        // dates are passed on and other keys of the page event are dropped.
                        val result = JSONObject()
                        result.put("user", user)

                        // getJSONObject throws when the key is missing or is not an object.
                        // Catching that means success is still reported, just with the user alone.
                        try {
                            val dates = jsonObject.getJSONObject("locations_to_dates_mapping")
                            if (dates != null) {
                                Timber.d("dates parsed ok, $dates")
                                result.put("locations_to_dates_mapping", dates)
                            }
                        } catch (e: JSONException) {
                            //No dates
                        }

                        onJSCodeSuccess?.invoke(result)
                    }
                }
                else -> {
                    val error = jsonObject.getString("error")
                    // "unknown" is sent to the server fallback, while any other non-empty error
                    // goes to onLoginError tagged "ondevice".
                    when (error) {
                        "unknown" -> this@LoginActivityDVSAListener.onServerFallback?.invoke("Unknown error")
                        else -> {
                            Timber.d("Err is known, report to user")
                            onLoginError?.invoke(error, "ondevice")
                        }
                    }
                }
            }
        }
    }
}
