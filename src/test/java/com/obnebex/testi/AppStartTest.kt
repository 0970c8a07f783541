/*
 * Robolectric tests of what the app shows from a launcher start, run against the local server that
 * setUp starts before each test. The launcher opens LoginActivity with its links and terms text.
 * With a signed-in user, LoginActivity forwards to MainActivity, which shows three tabs. Stopping
 * and starting the login screen repeatedly must leave exactly one network callback registered.
 */
package com.obnebex.testi

import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obnebex.testi.activities.LoginActivity
import com.obnebex.testi.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the app from its launcher, as README's start command runs it (-Dtest=AppStartTest),
 * printing what the screen shows and saving a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Before
    fun setUp() = startServer()

    @Test
    fun launcherShowsTheLoginScreen() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launcherIntent()).setup().get()
        // Runs the work posted to the main looper so the texts read next are the ones on screen.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = texts(activity.window.decorView)
        println("Login screen shows: $shown -> " + screenshot(activity, "login").absolutePath)
        assertTrue(shown.containsAll(listOf("Find", "FAQ", "System status", "Contact us")))
        val tos = activity.findViewById<TextView>(R.id.tos).text.toString()
        // The offsets are fixed: characters 47–60 must read "Privacy Policy" (14 characters) and
        // 66–81 "Terms of Service" (16). Any wording change before or between them moves these
        // offsets.
        assertEquals("Privacy Policy", tos.substring(47, 61))
        assertEquals("Terms of Service", tos.substring(66, 82))
    }

    @Test
    fun signedInUserGoesStraightToTheMainScreenWithThreeTabs() {
        signInAs("u1")
        // finish() in onCreate: the system starts this activity no further
        val login = Robolectric.buildActivity(LoginActivity::class.java, launcherIntent()).create().get()
        // nextStartedActivity removes the recorded intent. That same intent builds MainActivity
        // below, so MainActivity receives exactly what LoginActivity sent.
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(login.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The tabs appear asynchronously, so the test waits for all three before reading them.
        idleUntil { main.findViewById<TabLayout>(R.id.tabLayout).tabCount == 3 }
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals("Available Tests", main.supportActionBar!!.title)
        // Moving to page 2 must retitle the action bar, which shows that the title follows the
        // selected page.
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        assertEquals("Profile", main.supportActionBar!!.title)
        assertTrue((0 until 3).all { tabs.getTabAt(it)!!.icon != null })
        println("Main screen shows: ${texts(main.window.decorView)} -> " + screenshot(main, "main").absolutePath)
    }

    @Test
    fun comingBackToTheAppKeepsOneConnectivityWatch() {
        val network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // The count is taken first because callbacks registered before this test must not affect
        // the comparison.
        val before = network.networkCallbacks.size
        val login = Robolectric.buildActivity(LoginActivity::class.java, launcherIntent()).setup()
        idleUntil { network.networkCallbacks.size == before + 1 }
        // Each stop–start cycle must unregister before it registers again. Otherwise the count
        // would grow by one per cycle, reaching before + 3.
        repeat(2) {
            login.stop().start()
            settle()
        }
        assertEquals(before + 1, network.networkCallbacks.size)
    }
}
