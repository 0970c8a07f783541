package com.obnebex.testi.constants

import android.text.TextUtils
import com.obnebex.testi.network.ApiProvider
import com.obnebex.testi.network.RegisterResponse

class TokenRepository {
    companion object {

        /**
         * Failures are only logged; this class makes no retry.
         */
        private fun onFailedToRegisterToken(e: Throwable) {
            n.a.a.d(e)
        }

        private fun onTokenRegistered(registerResponse: RegisterResponse) {
            n.a.a.a("Token successfully registered for user " + UserPreferences.getUserId())
        }

        /**
         * Registers push token to Testi server
         *
         * @param token FCM token
         */
        fun registerPushToken(token: String?): f.b.s.c_2? {
            val userId = UserPreferences.getUserId()
            return if (token != null && !TextUtils.isEmpty(userId)) {
                ApiProvider.getInstance()
                    .registerToken(UserPreferences.getUserId(), token
                        , this::onTokenRegistered,
                        this::onFailedToRegisterToken
                    )
            } else {
                n.a.a.a("Can't send FCM token. User id or token is empty!")
                null
            }
        }
    }
}
