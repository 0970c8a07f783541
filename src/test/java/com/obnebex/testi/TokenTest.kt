/*
 * Robolectric tests of push-token registration: building MainActivity for a signed-in user must
 * send the token to the server and store it on the local user row, and with no user id
 * registerPushToken sends nothing and returns null.
 */
package com.obnebex.testi

import com.obnebex.testi.activities.MainActivity
import com.obnebex.testi.constants.TokenListener
import com.obnebex.testi.constants.TokenRepository
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.server.TestiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenTest {
    @Before
    fun setUp() = startServer()

    @Test
    fun theMainScreenRegistersThePushTokenForTheSignedInUser() {
        signInAs("u1")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var token: String? = null
        TokenListener.requestToken { token = it }
        idleUntil { token != null && TestiServer.users.getValue("u1").getString("token") == token }
        // The local row is read on a separate thread and awaited with get(), so the query never
        // runs on the main thread.
        val saved = java.util.concurrent.Executors.newSingleThreadExecutor()
            .submit<com.obnebex.testi.data.User> { TestiApp.app.database.getUserDao().getUserById("u1").blockingGet() }.get()
        assertEquals(token, saved.token)
    }

    @Test
    fun withoutAUserIdNothingIsSent() {
        UserPrefs.userId = ""
        assertNull(TokenRepository.registerPushToken("some-token"))
    }
}
