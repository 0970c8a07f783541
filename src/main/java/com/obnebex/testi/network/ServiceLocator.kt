/*
 * Holds the callback interface for on-device booking-site requests: onResult gets the JSON answer
 * and onError a message.
 */
package com.obnebex.testi.network

import org.json.JSONObject

object ServiceLocator {
    /**
     * Receives the result of an on-device request to the booking site.
     */
    interface JsonCallback {
        fun onResult(response: JSONObject)

        fun onError(err: String)
    }
}
