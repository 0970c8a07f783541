// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig; not served, and no config
// server here): the in-app defaults from a res/xml defaults file, a fetch that completes with
// nothing new, and the getters the app calls.
package com.google.firebase.remoteconfig

import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val values = mutableMapOf<String, String>()

    /** Reads <entry><key>..</key><value>..</value></entry> pairs of an XML resource. */
    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
        val parser = app.resources.getXml(resourceId)
        var tag = ""
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") values[key] = parser.text.trim()
                XmlPullParser.END_TAG -> tag = ""
            }
        }
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        defaults.forEach { (key, value) -> values[key] = value.toString() }
        return Tasks.forResult(null)
    }

    /**
     * This never fetches and always gives a completed false, where Firebase fetches from its
     * servers.
     */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    /**
     * Only "true", in any letter case, gives true here; Firebase also accepts values such as "1"
     * or "yes".
     */
    fun getBoolean(key: String) = values[key]?.toBoolean() ?: false

    fun getLong(key: String) = values[key]?.toLongOrNull() ?: 0L

    fun getString(key: String) = values[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
