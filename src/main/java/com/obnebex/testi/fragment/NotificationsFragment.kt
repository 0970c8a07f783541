/*
 * Shows the premium and notification settings screen: a WebView page, a push-notification switch
 * and a buy-premium button. In demo mode, set through newInstance, it shows the premium sales
 * page, hides the push controls and later reveals a thanks text that closes the activity.
 * Otherwise it sets the buy button from the stored premium status and then loads the user
 * asynchronously. onUserLoaded sets the switch, enables it for premium users only, attaches the
 * change listener and loads the matching page. Toggling the switch sends the new setting to the
 * API when online, or flips the switch back when offline. The premium status last shown is
 * remembered, so the screen refreshes when it becomes visible after that status changes.
 */
package com.obnebex.testi.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.snackbar.Snackbar
import com.obnebex.testi.R
import com.obnebex.testi.ViewIds
import com.obnebex.testi.activities.BaseActivity
import com.obnebex.testi.activities.BillingActivity
import com.anjlab.android.iab.v3.BillingProcessor
import com.pixplicity.easyprefs.library.Prefs
import timber.log.Timber
import com.obnebex.testi.constants.RemoteConfigManager
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.data.User
import com.obnebex.testi.network.ApiProvider
import com.obnebex.testi.network.Notifications

class NotificationsFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<WebView>(ViewIds.webView).apply {
            // After any page finishes loading, the cache is cleared. When the finished page is one
            // of the two bundled raw pages, the matching hosted page is loaded in its place.
            this.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // The WebView is looked up through the fragment's current view, so nothing
                    // happens once the view is gone.
                    this@NotificationsFragment.view?.findViewById<WebView>(ViewIds.webView)?.also { webView ->
                        webView.clearCache(true)

                        if (url == "file:///android_res/raw/notifications.html") {
                            webView.loadUrl("https://driving-slots.example/notifications.html")
                        } else if (url == "file:///android_res/raw/premium.html") {
                            webView.loadUrl("https://driving-slots.example/premium_android.html")
                        }
                    }
                }
            }
        }

        refreshContent()
    }

    @SuppressLint("SetTextI18n")
    fun refreshContent() {
        // Missing arguments count as normal mode.
        val isDemoMode = arguments?.getBoolean(argDemoKey, false) ?: false
        val priceText = Prefs.getString("premium_price_text", "")
        val buyButton = requireView().findViewById<Button>(ViewIds.buyButton)

        // An empty saved price leaves the label without a price.
        if (TextUtils.isEmpty(priceText)) {
            buyButton.text = "Buy Premium"
        } else {
            buyButton.text = "Buy Premium - $priceText"
        }

        // The hosting activity is cast to BillingActivity, and the cast throws if it is any other
        // activity. A purchase starts only when the billing service is available; otherwise a
        // snackbar is shown.
        buyButton.setOnClickListener {
            (activity as BillingActivity).also {
                if (
                    BillingProcessor.isIabServiceAvailable(it)
                ) {
                    it.startPremiumPurchase()
                } else {
                    Snackbar.make(
                        requireView().findViewById(ViewIds.rootLayout),
                        "Payments not available on this device",
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // Demo mode shows the buy button whatever the premium status or the remote flag. It also
        // never loads the user.
        if (isDemoMode) {
            loadWebPage(false)

            requireView().findViewById<RelativeLayout>(ViewIds.pushLayout).visibility = View.GONE
            requireView().findViewById<ImageView>(ViewIds.icon).visibility = View.VISIBLE
            buyButton.visibility = View.VISIBLE

            scheduleHideThanks()
        } else {
            // The status is read once, so the value stored in lastPremiumState matches the one the
            // buy button was set from.
            val isPremium = UserPrefs.isPremium()

            requireView().findViewById<RelativeLayout>(ViewIds.pushLayout).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.icon).visibility = View.GONE

            updateBuyButton(isPremium)

            // The switch and the web page are set up only when the asynchronous user load
            // succeeds.
            subscribeToUser()

            lastPremiumState = isPremium
        }
    }

    private fun scheduleHideThanks() {
        // The looked-up delay is multiplied by 1000, so 5 waits 5000 ms. Nothing is shown once the
        // activity is finishing or the view is gone.
        Handler().postDelayed({
            activity?.takeIf { !it.isFinishing }?.let {
                val thanks = view?.findViewById<TextView>(ViewIds.thanks) ?: return@let

                thanks.visibility = View.VISIBLE
                // Tapping the thanks text closes the whole activity, not just this fragment.
                thanks.setOnClickListener {
                    activity?.finish()
                }
            }
        }, RemoteConfigManager.getInstance().config.getLong("noThanksButtonDelay")
            .times(1000))
    }

    private fun subscribeToUser() {
        // The subscription is registered with BaseFragment so it is disposed with the view; its
        // callbacks call requireView and so need that view.
        addDisposable(
            UserPrefs.loadUser(
                this::onUserLoaded,
                this::onUserLoadFail
            )
        )
    }

    private fun onNotificationsUpdated(user: User) {
        // Success only logs, because the switch already shows the new value.
        Timber.d("onNotificationsUpdated")
    }

    private fun onUserLoadFail(throwable: Throwable) {
        // This is the failure handler for both loading the user and updating notifications. It
        // only logs, so a failed update leaves the switch at the value the user chose.
        Timber.e(throwable)
    }

    private fun updatePushNotifications(push: Boolean) {
        (activity as BaseActivity).also {
            // Offline changes are not queued: nothing is sent, and the switch is flipped back
            // below.
            if (it.isConnected) {
                val notifications = Notifications(push, true)
                addDisposable(
                    ApiProvider.get().setUserNotifications(
                        UserPrefs.userId,
                        notifications,
                        this::onNotificationsUpdated,
                        this::onUserLoadFail
                    )
                )
            } else {
                Snackbar.make(
                    requireView().findViewById(ViewIds.rootLayout),
                    "Internet connection not available",
                    Snackbar.LENGTH_SHORT
                ).show()

                // The listener is removed while reverting, so the programmatic flip does not call
                // onCheckedChanged and start another update. It is attached again afterwards.
                requireView().findViewById<SwitchCompat>(ViewIds.pushSwitch)
                    .setOnCheckedChangeListener(null)
                requireView().findViewById<SwitchCompat>(ViewIds.pushSwitch).apply {
                    isChecked = !this.isChecked
                }
                requireView().findViewById<SwitchCompat>(ViewIds.pushSwitch)
                    .setOnCheckedChangeListener(this)
            }
        }
    }

    private fun onUserLoaded(user: User) {
        Timber.d("User loaded")

        updateBuyButton(UserPrefs.isPremium())

        requireView().findViewById<SwitchCompat>(ViewIds.pushSwitch).apply {
            // The checked state is set before the listener is attached below, so on the first load
            // the user's stored value is not sent back as a change.
            this.isChecked = user.notifyByPush
            // Only premium users can change the push setting.
            this.isEnabled = UserPrefs.isPremium()
        }

        requireView().findViewById<SwitchCompat>(ViewIds.pushSwitch)
            .setOnCheckedChangeListener(this)

        loadWebPage(UserPrefs.isPremium())
    }

    private fun loadWebPage(isPremium: Boolean) {
        val webView = requireView().findViewById<WebView>(ViewIds.webView)
        // Premium users get the notifications page; everyone else gets the premium sales page.
        val url = if (isPremium) {
            "https://driving-slots.example/notifications.html"
        } else {
            "https://driving-slots.example/premium_android.html"
        }

        webView.loadUrl(url)
    }

    private fun updateBuyButton(isCurrentUserPremium: Boolean) {
        val showBuyPremium = RemoteConfigManager.getInstance().config
            .getBoolean("showBuyPremium")

        requireView().findViewById<Button>(ViewIds.buyButton).apply {
            // The button shows only when the user is not premium and the remote flag is true. For
            // example, a non-premium user with the flag off sees no button.
            visibility = if (!isCurrentUserPremium && showBuyPremium) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // The screen refreshes only when it becomes visible with a premium status different from
        // the one last recorded, for example after a purchase.
        if (isVisibleToUser && lastPremiumState != UserPrefs.isPremium()) {
            refreshContent()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // This fires for every change while the listener is attached, including programmatic ones.
        updatePushNotifications(isChecked)
    }

    companion object {
        /**
         * As a companion field this is shared by every instance, and only normal mode writes it.
         */
        private var lastPremiumState: Boolean = false
        private val argDemoKey = "ARG_DEMO"

        fun newInstance(isDemoMode: Boolean): NotificationsFragment {
            val args = Bundle()
            // The flag is read back with getBoolean in refreshContent, where false is the default.
            args.putSerializable(argDemoKey, isDemoMode)

            return NotificationsFragment().apply {
                arguments = args
            }
        }
    }
}
