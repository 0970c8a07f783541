/*
 * Shows the booking site in a WebView driven by TestBookingWebClient, which is set up once the
 * stored user has loaded. An optional location and date come from the launch intent. The web
 * client reports back through three callbacks: it can show a test-not-found dialog, mark the
 * booking as changed, or show a cancel warning. Remote config flags decide whether third-party
 * cookies are accepted, whether leaving asks the user to confirm abandoning a change, and whether
 * the cancel warning appears. A changed booking posts a PremiumChangedEvent on destroy, and a
 * failed user load closes the screen.
 */
package com.obnebex.testi.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import cafe.adriel.kbus.KBus
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.obnebex.testi.PremiumChangedEvent
import com.obnebex.testi.R
import com.obnebex.testi.constants.Analytics
import com.obnebex.testi.constants.AppConstants
import com.obnebex.testi.constants.RemoteConfigManager
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.data.User
import com.obnebex.testi.data.hasTestRef
import com.obnebex.testi.network.TestBookingWebClient
import timber.log.Timber

class TestDetailsActivity : BaseActivity() {

    private lateinit var webClient: TestBookingWebClient
    /**
     * Read from remote config in setupWebView; until then it stays false and leaving needs no
     * confirmation.
     */
    private var showAbandonWarning = false

    /**
     * Both come from intent extras and are null when the extra is absent; location overrides the
     * user's stored location.
     */
    private var location: String? = null
    private var date: String? = null

    /**
     * Set by the web client through markBookingChanged and read in onDestroy.
     */
    private var changed = false

    /**
     * Looked up by findViewById on each access rather than cached.
     */
    private val webView get() = findViewById<WebView>(R.id.webView)
    private val abandonBookingButton get() = findViewById<Button>(R.id.abandonBookingButton)

    companion object {
        // Extras for a null location or date are left out, so getString in onCreate returns null
        // for them; title is put but not read in this class.
        fun start(context: Context, title: String, location: String?, date: String?) = context.startActivity(Intent(context, TestDetailsActivity::class.java).apply {
            putExtra("title", title)
            if(location != null) putExtra("location", location)
            if(date != null) putExtra("date", date)
        })
    }

    private fun loadUserDetails() {
        // setupWebView runs on success and onLoadFailed on error; the subscription is disposed
        // with the activity.
        addDisposable(UserPrefs.loadUser(::setupWebView, ::onLoadFailed))
    }

    /**
     * Runs [action], first asking the user to confirm when the page is about to abandon a booking change.
     */
    private fun runWithWarning(action: () -> Unit) {
        // showAbandonWarning only becomes true in setupWebView after webClient is assigned, so
        // this branch never reads the lateinit field before it is set.
        if (showAbandonWarning) {
            // The web client reports whether the page is at the cancel confirmation; only then is
            // the user asked, and confirming abandons the booking before the action runs.
            webClient.checkCancelTest(webView) { showingConfirmation ->
                if (showingConfirmation) {
                    showAbandonWarningDialog {
                        webClient.abandonBooking(webView)
                        action()
                    }
                } else {
                    action()
                }
            }
        } else {
            action()
        }
    }

    private fun onLoadFailed(t: Throwable) {
        Timber.e(t)
        // Without user details the page cannot be set up, so the screen closes.
        finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(user: User) {
        // Example: a launch with location "X" uses X; without that extra it falls back to
        // user.location.
        val testCentre = location ?: user.location
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.settings.pluginState = WebSettings.PluginState.ON
        webView.webChromeClient = WebChromeClient()
        // The client becomes the WebView's client and is also kept in webClient for
        // runWithWarning.
        TestBookingWebClient(user, testCentre, date, ::showTestNotFoundDialog, ::markBookingChanged, ::showCancelDialog).apply { webView.webViewClient = this }.also { webClient = it }
        val remoteConfig = RemoteConfigManager.getInstance().config
        if (remoteConfig.getBoolean("persistCookiesToDisk")) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }
        showAbandonWarning = remoteConfig.getBoolean("showAbandonChangeWarning")
        // Clears the cache, including files on disk, so each visit loads fresh pages.
        webView.clearCache(true)
        (if (user.hasTestRef()) AppConstants.LOGIN_URL else AppConstants.ALTERNATIVE_LOGIN_URL).also { url ->
            webClient.abandonUrl = url
            // The URL depends on hasTestRef. The same URL was just stored as abandonUrl.
            webView.loadUrl(url)
        }
    }

    private fun markBookingChanged() {
        changed = true
    }

    private fun showTestNotFoundDialog() {
        // Skips the dialog when the activity is finishing, since a dialog needs a live window.
        if (isFinishing) {
            return
        }
        // BadTokenException is thrown when the window is already gone, and then no dialog is
        // shown.
        try {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle("Test Not Found")
            dialog.setMessage("There are few common reasons: \n1. Another person found it before you did. There are hundreds of people that are constantly trying to change their driving test booking on each test centre.\n2. If you have failed your test - you have to choose a date at least 10 working days away.\n3. Any appointments that are after the expiry date of your theory test will not be shown.\n4. If you’ve entered your instructor’s reference number, you won’t see any times when they’re unavailable.")
            dialog.setPositiveButton("OK", null)
            dialog.create().show()
        } catch (ignore: WindowManager.BadTokenException) {
        }
    }

    private fun showAbandonWarningDialog(dismissBlock: () -> Unit) {
        try {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle("Warning!")
            dialog.setMessage("You are about to cancel your driving test! In order to book a cancellation you need a valid booking. Once you find a cancellation, you will be able to change it without cancelling your existing booking.")
            dialog.setPositiveButton("Go Back", null)
            // Only "Abandon Change" runs dismissBlock; "Go Back" just closes the dialog and leaves
            // the page as it is.
            dialog.setNegativeButton("Abandon Change") { _, _ ->
                dismissBlock.invoke()
            }
            dialog.create().show()
        } catch (ignore: WindowManager.BadTokenException) {
            // If the dialog cannot be shown, the abandon goes ahead without confirmation.
            dismissBlock.invoke()
        }

    }

    private fun showCancelDialog() {
        // Shows nothing unless the cancelTestShowAlert remote flag is true.
        if (!RemoteConfigManager.getInstance().config.getBoolean("cancelTestShowAlert")) {
            return
        }

        try {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle("Warning!")
            dialog.setMessage("You are about to cancel your driving test! \nIn order to book a cancellation you need a valid booking. \nOnce you find a cancellation, you will be able to change it without cancelling your existing booking.")
            dialog.setPositiveButton("OK", null)
            dialog.create().show()
        } catch (ignore: WindowManager.BadTokenException) {
        }

    }

    override fun onConnectivityChanged(isConnected: Boolean) {
        if (!isConnected) {
            // Only a lost connection is announced; a restored one shows nothing.
            Snackbar.make(webView, "Connection lost", Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_details)
        supportActionBar?.hide()
        intent.extras?.let { extras ->
            location = extras.getString("location")
            date = extras.getString("date")
        }
        // Loading finishes later, so a button press before setupWebView runs finds
        // showAbandonWarning false and finishes directly.
        loadUserDetails()
        abandonBookingButton.setOnClickListener {
            // Leaving goes through runWithWarning so a change in progress can be confirmed first.
            runWithWarning { finish() }
        }
        Analytics.logScreen(this, "testi.test.details")
    }

    override fun onDestroy() {
        if(changed) {
            // Posted before super.onDestroy so subscribers learn that the booking changed on this
            // screen.
            KBus.post(PremiumChangedEvent())
        }
        super.onDestroy()
    }
}
