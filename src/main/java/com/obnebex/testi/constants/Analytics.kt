/*
 * Wraps Firebase Analytics in a companion-object singleton. init must run before any logging call,
 * because the lateinit analytics field is otherwise unset and throws on first access. Attribute
 * lists built from licence, reference and error values are passed to logEvent, which copies them
 * into a Bundle for Firebase.
 */
package com.obnebex.testi.constants

import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class Analytics {
    companion object Analytics {

        private lateinit var firebaseAnalytics: FirebaseAnalytics

        fun init(analytics: FirebaseAnalytics) {
            this.firebaseAnalytics = analytics
        }

        fun buildAttributes(license: String?, reference: String?) = buildAttributesWithError(license, reference, null)

        /**
         * Only non-null values are added, always in the order lic, ref, err; with all three null
         * the list is empty.
         */
        fun buildAttributesWithError(license: String?, reference: String?, error: String?): MutableList<Pair<String, String>> {
            val attributes = mutableListOf<Pair<String, String>>()
            if (license != null) {
                attributes.add("lic" to license)
            }
            if (reference != null) {
                attributes.add("ref" to reference)
            }
            if (error != null) {
                attributes.add("err" to error)
            }
            return attributes
        }

        fun logEvent(event: String, attrs: List<Pair<String, String>> = ArrayList()) {
            val params = Bundle()
            for (attr in attrs) {
                // Each value is cut to at most AppConstants.PASSWORD_LENGTH_MAX characters, and
                // shorter values pass unchanged.
                val value = attr.second.substring(0, minOf(attr.second.length, AppConstants.PASSWORD_LENGTH_MAX))
                params.putString(attr.first, value)
            }
            // Dots and hyphens become underscores, so "quiz.start-now" is sent as
            // "quiz_start_now".
            firebaseAnalytics.logEvent(event.replace('.', '_').replace('-', '_'), params)
        }

        fun logLogin(user: String) {
            val params = Bundle()
            params.putString("userName", user)
            firebaseAnalytics.logEvent("login", params)
        }

        fun logScreen(activity: Activity, view: String) {
            firebaseAnalytics.setCurrentScreen(activity, view, null)
        }

        fun logError(err: String) {

        }

        fun logException(error: Throwable) {

        }

        fun setString(key: String, value: String) {

        }

        fun setUserIdentifier(id: String) {

        }
    }
}
