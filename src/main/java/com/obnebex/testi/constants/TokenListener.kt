/*
 * Fetches the Firebase Cloud Messaging token and caches it in memory, so later requests are
 * answered at once from the cache.
 */
package com.obnebex.testi.constants

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import timber.log.Timber

class TokenListener {
    companion object {

        private var token: String? = null
        /**
         * Request current FCM token
         *
         * @param callback tokenConsumer that will be called with received token value
         */
        fun requestToken(callback: ((String?) -> Unit)?) {
            // A cached token is returned right away; until a request succeeds, each call starts
            // its own request.
            if (token != null) {
                callback?.invoke(token)
            } else {
                FirebaseMessaging.getInstance().isAutoInitEnabled = true
                // On failure the error is only logged, and the callback is never invoked.
                FirebaseInstanceId.getInstance()
                    .instanceId
                    .addOnSuccessListener { result ->
                        Timber.d("FCM TOKEN = " + result.token)
                        token = result.token
                        callback?.invoke(token)
                    }
                    .addOnFailureListener { e -> Timber.d(e) }
            }
        }
    }
}
