/*
 * Sends the push token to the server for the user id stored in UserPrefs, logging success or
 * failure. registerPushToken returns the Disposable from ApiProvider so the caller can dispose of
 * the request, or returns null when nothing was sent.
 */
package com.obnebex.testi.constants

import android.text.TextUtils
import com.obnebex.testi.network.ApiProvider
import com.obnebex.testi.network.RegisterResponse
import io.reactivex.disposables.Disposable
import timber.log.Timber

class TokenRepository {
    companion object {

        private fun onFailedToRegisterToken(e: Throwable) {
            Timber.e(e)
        }

        private fun onTokenRegistered(registerResponse: RegisterResponse) {
            Timber.d("Token successfully registered for user " + UserPrefs.userId)
        }

        /**
         * Registers push token to Testi server
         *
         * @param token FCM token
         */
        fun registerPushToken(token: String?): Disposable? {
            val userId = UserPrefs.userId
            // Nothing is sent when the token is null or the stored user id is empty.
            return if (token != null && !TextUtils.isEmpty(userId)) {
                ApiProvider.get()
                    .registerToken(UserPrefs.userId, token
                        , this::onTokenRegistered,
                        this::onFailedToRegisterToken
                    )
            } else {
                Timber.d("Can't send FCM token. User id or token is empty!")
                null
            }
        }
    }
}
