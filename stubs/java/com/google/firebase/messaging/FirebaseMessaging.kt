// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging; no push service here):
// only the auto-init switch the app sets.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    /**
     * A plain flag defaulting to false; Firebase defaults to true.
     */
    var isAutoInitEnabled = false

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
