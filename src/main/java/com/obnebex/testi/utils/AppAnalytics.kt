/*
 * Sends the app's analytics to Firebase Analytics and Fabric Answers, and crash logs and keys to
 * Crashlytics, all through static companion methods. Call startAnalytics with a FirebaseAnalytics
 * instance before trackEvent, trackView or trackLogin, because those methods read a lateinit
 * field. genArgsForAppAnalytics builds the attribute list that trackEvent takes. trackEvent then
 * cuts each value to the length limit of each service.
 */
package com.obnebex.testi.utils

import android.app.Activity
import android.os.Bundle

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.LoginEvent
import com.google.firebase.analytics.FirebaseAnalytics

import kotlin.math.min

class AppAnalytics {
    companion object {
        /**
         * This stays unset until startAnalytics runs, and reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var firebaseAnalytics: FirebaseAnalytics

        fun startAnalytics(analytics: FirebaseAnalytics) {
            this.firebaseAnalytics = analytics
        }

        // Attribute values are cut to the maximum length each service accepts
        fun trackEvent(event: String, attrs: List<Pair<String, String>> = ArrayList()) {
            val bundle = Bundle()
            attrs.forEach {
                // With the limit of 40 from Constants, a 55-character value keeps only its first
                // 40 characters. A 10-character value is kept whole, because min picks its own
                // length.
                val trimmedString = it.second.substring(0, min(it.second.length, Constants.FIREBASE_EVENT_MAX_STRING_SIZE))
                bundle.putString(it.first, trimmedString)
            }
            firebaseAnalytics.logEvent(event, bundle)
            val ce = CustomEvent(event)
            attrs.forEach {
                // Answers takes up to 100 characters per value, so the same value may be longer
                // here than in the Firebase bundle.
                val trimmedString = it.second.substring(0, min(it.second.length, Constants.FABRIC_EVENT_MAX_STRING_SIZE))
                ce.putCustomAttribute(it.first, trimmedString)
            }
            Answers.getInstance().logCustom(ce)
        }

        fun trackView(activity: Activity, view: String) {
            firebaseAnalytics.setCurrentScreen(activity, view, null)
            Answers.getInstance().logContentView(ContentViewEvent().putContentName(view))
        }

        fun trackLogin(user: String) {
            val bundle = Bundle()
            bundle.putString("userName", user)
            firebaseAnalytics.logEvent("login", bundle)
            Answers.getInstance().logLogin(
                LoginEvent().putCustomAttribute("userName", user).putSuccess(true)
            )
        }

        fun logError(err: String) {
            Crashlytics.log(err)
        }

        fun logExp(error: Throwable) {
            Crashlytics.logException(error)
        }

        fun setString(key: String, value: String) {
            Crashlytics.setString(key, value)
        }

        fun setUserIdentifier(id: String) {
            Crashlytics.setUserIdentifier(id)
        }

        fun genArgsForAppAnalytics(lic: String?, ref: String?): List<Pair<String, String>> {
            return genArgsForAppAnalytics(lic, ref, null)
        }

        /**
         * Only non-null arguments become pairs, in lic, ref, err order. With all three null the
         * list is empty, and trackEvent logs the event without attributes.
         */
        fun genArgsForAppAnalytics(lic: String?, ref: String?, err: String?): List<Pair<String, String>> {
            val attrs = mutableListOf<Pair<String, String>>()
            lic?.let {
                attrs.add(Pair("lic", it))
            }
            ref?.let {
                attrs.add(Pair("ref", it))
            }
            err?.let {
                attrs.add(Pair("err", it))
            }
            return attrs
        }
    }
}
