/*
 * Robolectric tests of the premium flow: a free user sees the purchase page, a cancelled purchase
 * changes nothing, a completed purchase handed straight to PremiumDemoActivity unlocks premium
 * locally and on the server, and the banner follows the showAds_2 remote-config flag. Each test
 * starts the server and signs in the seeded user u1 before building screens, then waits on their
 * background work with settle and idleUntil.
 */
package com.obnebex.testi

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obnebex.testi.activities.MainActivity
import com.obnebex.testi.activities.PremiumDemoActivity
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.fragment.NotificationsFragment
import com.obnebex.testi.server.TestiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    @Before
    fun setUp() {
        startServer()
        signInAs("u1")
    }

    @After
    fun tearDown() {
        // getInstance() gives one shared remote-config object, so the flag the banner test turns
        // off is set back on for the tests that follow.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("showAds_2" to true))
    }

    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    private fun notifications(activity: androidx.fragment.app.FragmentActivity): View {
        // The fragment and its view may appear only after posted work runs, so this polls;
        // single() below then fails if there are none or several.
        idleUntil { activity.supportFragmentManager.fragments.any { it is NotificationsFragment && it.view != null } }
        return activity.supportFragmentManager.fragments.filterIsInstance<NotificationsFragment>().single().requireView()
    }

    @Test
    fun aFreeUserSeesThePremiumPageBuysUnpaidAndTogglesPush() {
        val tab = notifications(main())
        settle()
        val buy = tab.findViewById<Button>(R.id.buyButton)
        assertEquals(View.VISIBLE, buy.visibility)
        assertEquals("Buy Premium - £4.99", buy.text)
        assertEquals("https://driving-slots.example/premium_android.html", shadowOf(tab.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // Every purchase flow in this build is reported as cancelled, so neither the local prefs
        // nor the server's user record may turn premium.
        buy.performClick()
        settle()
        assertFalse(UserPrefs.isPremium())
        assertFalse(TestiServer.users.getValue("u1").getBoolean("premium"))

        val push = tab.findViewById<SwitchCompat>(R.id.pushSwitch)
        assertTrue(push.isChecked)
        push.performClick()
        // The server write lands after the click returns, so the test polls the record rather than
        // asserting at once.
        idleUntil { !TestiServer.users.getValue("u1").getBoolean("notifyByPush") }
    }

    @Test
    fun aPurchaseTheStoreCompletesUnlocksPremiumAndTheDemoScreenReturnsOk() {
        val controller = Robolectric.buildActivity(PremiumDemoActivity::class.java).setup()
        val demo = controller.get()
        val tab = notifications(demo)
        assertEquals(View.GONE, tab.findViewById<View>(R.id.thanks).visibility)
        // Robolectric's main looper clock is paused; advancing it five seconds runs the delayed
        // step that shows the thanks text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.VISIBLE, tab.findViewById<TextView>(R.id.thanks).visibility)

        // purchaseState 1 is PURCHASED; no purchase flow ever completes here, so the test calls
        // the listener itself with an OK result.
        val purchase = Purchase("{\"purchaseToken\":\"token-1\",\"purchaseState\":1,\"acknowledged\":false}", "signature")
        demo.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(purchase))
        assertTrue(UserPrefs.isPremium())
        assertEquals(Activity.RESULT_OK, shadowOf(demo).resultCode)
        assertTrue(demo.isFinishing)
        // Premium is set locally before onPurchasesUpdated returns, but the server flag arrives
        // later, so it is polled.
        idleUntil { TestiServer.users.getValue("u1").getBoolean("premium") }

        val main = main()
        assertEquals(View.GONE, main.findViewById<FrameLayout>(R.id.adContainer).visibility)
    }

    @Test
    fun theDemoScreenOutlivesItsPageWithinTheThanksDelay() {
        val demo = Robolectric.buildActivity(PremiumDemoActivity::class.java).setup().get()
        notifications(demo)
        // Detaching the only fragment removes its view while the thanks step is still queued;
        // running past the delay must neither throw nor finish the activity.
        demo.supportFragmentManager.beginTransaction().detach(demo.supportFragmentManager.fragments.single()).commitNow()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(demo.isFinishing)
    }

    @Test
    fun theBannerShowsForAFreeUserOnlyWhenItsFlagIsOn() {
        val shown = main().findViewById<FrameLayout>(R.id.adContainer)
        assertEquals(View.VISIBLE, shown.visibility)
        assertTrue(shown.getChildAt(0) is AdView)

        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("showAds_2" to false))
        assertEquals(View.GONE, main().findViewById<FrameLayout>(R.id.adContainer).visibility)
    }
}
