/*
 * Shows a notifications screen made of a web page, a buy-premium button and, outside demo mode, a
 * push switch. refreshUI sets up the button. In demo mode it shows the free page and a delayed
 * thanks button. Otherwise it loads the current user, and onUserLoaded sets the switch, attaches
 * its listener and picks the premium or free page. Turning the switch sends the new setting to the
 * API, and every subscription is bound to BaseFragment for disposal. userPremiumStatus remembers
 * the last premium state, so becoming visible rebuilds the screen only after that state changes.
 */
package com.obnebex.testi.fragments

import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CompoundButton
import com.anjlab.android.iab.v3.BillingProcessor
import com.obnebex.testi.R
import com.obnebex.testi.activities.BaseActivity
import com.obnebex.testi.activities.PaymentActivity
import com.obnebex.testi.data.User
import com.obnebex.testi.network.ApiRepositoryProvider
import com.obnebex.testi.network.Notifications
import com.obnebex.testi.utils.RemoteConfig
import com.obnebex.testi.utils.UserManager
import com.pixplicity.easyprefs.library.Prefs
import kotlinx.android.synthetic.main.fragment_notifications.*
import kotlinx.android.synthetic.main.fragment_notifications.view.*
import timber.log.Timber

class NotificationsFragment: BaseFragment(), CompoundButton.OnCheckedChangeListener {

    companion object {
        private const val PREMIUM_URL = "https://app.example/notifications.html"
        private const val PREMIUM_OFFILINE_URL = "file:///android_res/raw/notifications.html"
        private const val FREE_URL = "https://app.example/premium_android.html"
        private const val FREE_OFFLINE_URL = "file:///android_res/raw/premium.html"
        /**
         * Because it lives in the companion, this value is shared by every instance of the
         * fragment.
         */
        private var userPremiumStatus = false

        private var ARG_DEMO = "ARG_DEMO"
        /**
         * The demo flag goes into the arguments bundle, which the framework keeps when it
         * recreates the fragment.
         */
        fun newInstance(isDemo: Boolean): NotificationsFragment {
            val bundle = Bundle()
            bundle.putSerializable(ARG_DEMO, isDemo)
            val fragment = NotificationsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView.webViewClient = object : WebViewClient() {
            // Once a bundled offline page has loaded, switch to its online version
            override fun onPageFinished(view: WebView?, url: String?) {
                // The fragment's view can be null by the time a page finishes loading, so it is
                // checked before the WebView is touched.
                if (this@NotificationsFragment.view?.webView != null) {
                    // Passing true clears the disk cache as well as the memory cache.
                    this@NotificationsFragment.view.webView.clearCache(true)
                    if (url == PREMIUM_OFFILINE_URL) {
                        this@NotificationsFragment.view.webView.loadUrl(PREMIUM_URL)
                    } else if (url == FREE_OFFLINE_URL) {
                        this@NotificationsFragment.view.webView.loadUrl(FREE_URL)
                    }
                }
            }
        }
        refreshUI()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Rebuilds the screen only when it becomes visible and the premium state differs from the
        // one recorded by the last non-demo refreshUI.
        if (isVisibleToUser && userPremiumStatus != UserManager.isCurrentUserPremium()) {
            refreshUI()
        }
    }

    fun refreshUI() {
        // Missing arguments count as not demo.
        val isDemo = arguments?.getBoolean(ARG_DEMO, false) ?: false

        val price = Prefs.getString("premium_price_text", "")
        // An empty or unsaved price shows the label without a price.
        if (TextUtils.isEmpty(price)) {
            buyButton.text = "Buy Premium"
        } else {
            buyButton.text = "Buy Premium - $price"
        }

        buyButton.setOnClickListener {
            // The host activity must be a PaymentActivity, or this cast throws.
            val activity = activity as PaymentActivity
            if (BillingProcessor.isIabServiceAvailable(activity)) {
                activity.makePurchase()
            } else {
                Snackbar.make(view.root, "Payments not available on this device", Snackbar.LENGTH_SHORT).show()
            }
        }

        // Demo mode shows the free page, hides the push controls and offers a thanks button after
        // a delay.
        if (isDemo) {
            refresh(false)

            pushLayout.visibility = View.GONE
            icon.visibility = View.VISIBLE
            buyButton.visibility = View.VISIBLE
            displayThanksButton()

        } else {
            val isPremium = UserManager.isCurrentUserPremium()

            pushLayout.visibility = View.VISIBLE
            icon.visibility = View.GONE
            // Premium users see no buy button.
            buyButton.visibility = if (isPremium) View.GONE else View.VISIBLE

            loadUser()

            // The state is recorded as soon as the load starts, before its result arrives.
            userPremiumStatus = isPremium
        }
    }

    override fun onConnectivityChange(isConnected: Boolean) {

    }

    private fun displayThanksButton() {
        // The delay comes from remote config in seconds, so 5 gives 5000 ms. The activity is
        // checked again because it may have finished in the meantime.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (activity != null && !activity!!.isFinishing) {
                    view.thanks.visibility = View.VISIBLE
                    view.thanks.setOnClickListener{
                        activity?.finish()
                    }
                }
            }

        }, RemoteConfig.get().config().getLong("noThanksButtonDelay") * 1000)
    }

    private fun loadUser() {
        // Binding the subscription lets BaseFragment dispose of it when the view is destroyed.
        bind(UserManager.getCurrentUser(::onUserLoaded, ::onUserLoadFail))
    }

    private fun setUserNotifications(checked: Boolean) {
        val activity = activity as BaseActivity
        // When there is no connection, nothing is sent and the switch is flipped back.
        if (activity.isConnected) {
            val repo = ApiRepositoryProvider.provide()
            val userNotifications = Notifications(checked, true)
            bind(repo.setUserNotifications(UserManager.getCurrentUserId(), userNotifications,
                ::onNotificationsUpdated, ::onUserLoadFail))
        } else {
            Snackbar.make(view.root, "Internet connection not available", Snackbar.LENGTH_SHORT).show()
            // Revert the switch without triggering this listener again
            view.pushSwitch.setOnCheckedChangeListener(null)
            // The switch returns to the state it had before the user tapped it.
            view.pushSwitch.isChecked = !view.pushSwitch.isChecked
            view.pushSwitch.setOnCheckedChangeListener(this)
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        setUserNotifications(isChecked)
    }

    private fun onNotificationsUpdated(user: User) {
        Timber.d("onNotificationsUpdated")
    }

    private fun onUserLoaded(user: User) {
        Timber.d("User loaded")
        view.buyButton.visibility = if (UserManager.isCurrentUserPremium()) View.GONE else View.VISIBLE

        view.pushSwitch.isChecked = user.notifyByPush

        // Only premium users can change the push setting.
        view.pushSwitch.isEnabled = UserManager.isCurrentUserPremium()

        // The listener is attached only after the stored value is applied, so loading the user
        // does not send an update.
        view.pushSwitch.setOnCheckedChangeListener(this@NotificationsFragment)
        refresh(UserManager.isCurrentUserPremium())
    }

    private fun onUserLoadFail(throwable: Throwable) {
        Timber.e(throwable)
    }

    /**
     * Picks the online page for the given tier. If a bundled offline page loads instead, the
     * WebViewClient swaps it for the matching online page.
     */
    private fun refresh(isPremium: Boolean) {
        if (isPremium) {
            this.view.webView.loadUrl(PREMIUM_URL)
        } else {
            this.view.webView.loadUrl(FREE_URL)
        }
    }
}
