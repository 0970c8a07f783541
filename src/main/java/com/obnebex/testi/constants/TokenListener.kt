package com.obnebex.testi.constants

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging

class TokenListener {
    companion object {

        private var token: String? = null
        /**
         * Request current FCM token
         *
         * @param callback tokenConsumer that will be called with received token value
         */
        fun requestToken(callback: ((String?) -> Unit)?) {
            if (token != null) {
                callback?.invoke(token)
            } else {
                FirebaseMessaging.getInstance().r(true)
                FirebaseInstanceId.getInstance()
                    .j()
                    .f { result ->
                        n.a.a.a("FCM TOKEN = " + result.a())
                        // The token is cached before the callback, so calls made from within the
                        // callback see it.
                        token = result.a()
                        callback?.invoke(token)
                    }
                    .d { e -> n.a.a.b(e) }
            }
        }
    }
}
