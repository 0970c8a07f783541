/*
 * An in-memory map from a licence and reference pair to a JSONObject. put and get build the same
 * slash-joined key, and bindListener empties the whole map when the bound activity is destroyed.
 */
package com.obnebex.testi.constants

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.obnebex.testi.activities.LoginActivity
import org.json.JSONObject

/**
 * Keeps the booking site's successful answer to an on-device sign-in, per licence and reference,
 * so that a retry after a failed server registration does not sign in on the site again. It is
 * kept while the bound sign-in screen lives.
 */
object LoginCodeCache {
    /**
     * A second put for the same licence and reference replaces the first entry.
     */
    private val results = mutableMapOf<String, JSONObject>()

    /**
     * Each call adds another observer, and destroying any bound activity clears the results for
     * every licence.
     */
    fun bindListener(activity: LoginActivity) {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) results.clear()
        })
    }

    /**
     * Returns null when nothing was stored for the pair.
     */
    fun get(licence: String, reference: String) = results["$licence/$reference"]

    fun put(licence: String, reference: String, result: JSONObject) {
        results["$licence/$reference"] = result
    }
}
