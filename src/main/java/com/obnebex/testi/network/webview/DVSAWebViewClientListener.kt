/*
 * Callback contract for reporting errors and page events as JSON objects.
 */
package com.obnebex.testi.network.webview

import org.json.JSONException
import org.json.JSONObject

interface DVSAWebViewClientListener {
    fun onError(err: String)

    @Throws(JSONException::class)
    fun onPageEvent(jsonObject: JSONObject)
}
