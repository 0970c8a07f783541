/*
 * Robolectric tests of the profile tab in MainActivity. Before each test, the local server starts,
 * u1 is signed in and MainActivity is opened. The tests cover the support mail with and without a
 * loaded user, the terms link, refreshing from the server, signing out (the server records the
 * device as logged out and keeps the user), and deleting the account after a confirmation dialog.
 */
package com.obnebex.testi

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obnebex.testi.activities.BrowserActivity
import com.obnebex.testi.activities.LoginActivity
import com.obnebex.testi.activities.MainActivity
import com.obnebex.testi.constants.AppConstants
import com.obnebex.testi.constants.DeviceIdProvider
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.fragment.ProfileFragment
import com.obnebex.testi.server.TestiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainProfileTest {
    /**
     * Assigned by open(). A test may call open() again after changing UserPrefs.
     */
    private lateinit var main: MainActivity
    private lateinit var profile: ProfileFragment

    @Before
    fun setUp() {
        startServer()
        signInAs("u1")
        open()
    }

    private fun open() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Fragments attach asynchronously, so the test waits for a profile fragment whose view
        // exists before using it.
        idleUntil { main.supportFragmentManager.fragments.any { it is ProfileFragment && it.view != null } }
        profile = main.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().single()
        // Lets pending loads finish so clicks act on the loaded user.
        settle()
    }

    private fun click(id: Int) = profile.requireView().findViewById<TextView>(id).performClick()

    private fun started(): Intent? {
        // Waits for the activity to start, then takes its intent, so each call returns a different
        // start.
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun supportMailCarriesTheUserAndLinksOpenTheBrowser() {
        click(R.id.supportView)
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual mail intent in EXTRA_INTENT.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The body includes the licence of the loaded user.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("License: MORGA753116SM9IJ"))
        assertEquals("support@app-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        click(R.id.tosView)
        val browser = started()!!
        assertEquals(BrowserActivity::class.java.name, browser.component!!.className)
        assertEquals(AppConstants.TERMS_URL, browser.getStringExtra("link"))
    }

    @Test
    fun supportStillOpensTheMailWhenTheUserDidNotLoad() {
        // An id the server does not know, so loading the user fails. open() then rebuilds the
        // profile with that id.
        UserPrefs.userId = "gone"
        open()
        click(R.id.supportView)
        val mail = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The mail still opens, but without the licence line.
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("License:"))
    }

    @Test
    fun refreshReloadsTheUserFromTheServer() {
        // Only the server's record changes, so the new location must arrive through the refresh.
        TestiServer.users.getValue("u1").put("location", "Morden (London)")
        main.refreshProfile()
        idleUntil { UserPrefs.preferredLocation() == "Morden (London)" }
    }

    @Test
    fun signOutLogsTheDeviceOutAndReturnsToTheLoginScreen() {
        click(R.id.logOutView)
        assertEquals(LoginActivity::class.java.name, started()!!.component!!.className)
        // Sign-out records this device as logged out on the server but leaves the user record in
        // place.
        assertTrue(DeviceIdProvider.getDeviceId() in TestiServer.loggedOutDevices)
        assertTrue("u1" in TestiServer.users)
        // the prefs are cleared on the io thread once the answer is in
        idleUntil { !UserPrefs.signedIn && UserPrefs.userId == "" }
    }

    @Test
    fun deleteAccountAsksThenRemovesTheUser() {
        click(R.id.deleteAccountView)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirm button of the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, started()!!.component!!.className)
        assertFalse("u1" in TestiServer.users)
        // Deleting the account does not go through the logout call, so no device is recorded as
        // logged out.
        assertTrue(TestiServer.loggedOutDevices.isEmpty())
    }
}
