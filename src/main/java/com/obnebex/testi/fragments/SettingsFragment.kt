/*
 * Builds the settings screen. Each row in the preference layout starts an action: a support email,
 * an in-app browser page, log out, or account deletion. Once the view exists, the current user is
 * loaded in the background. User loading, logout and deletion each wrap their request in bind with
 * success and failure method references. Logout and deletion share one completion path that ends
 * on the login screen whether the server call succeeds or fails. Deletion waits for a Yes in a
 * confirmation dialog, while logout starts at once.
 */
package com.obnebex.testi.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obnebex.testi.R
import com.obnebex.testi.activities.BrowserActivity
import com.obnebex.testi.activities.LoginActivity
import com.obnebex.testi.data.User
import com.obnebex.testi.network.ApiRepositoryProvider
import com.obnebex.testi.network.BaseResponse
import com.obnebex.testi.utils.AppAnalytics
import com.obnebex.testi.utils.Constants
import com.obnebex.testi.utils.EmailUtil
import com.obnebex.testi.utils.UserManager
import timber.log.Timber
import kotlin.reflect.KFunction

class     SettingsFragment : BaseFragment() {
    private var user: User? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_preference, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // view!! holds here because onViewCreated runs after onCreateView has returned the
        // inflated layout.
        this.view!!.findViewById<TextView>(R.id.supportView).setOnClickListener { sendSupportEmail() }
        // The FAQ row also records an analytics view. The other link rows only open the browser.
        this.view!!.findViewById<TextView>(R.id.faqView).setOnClickListener { BrowserActivity.start(activity!!, "FAQ", Constants.LINK_FAQ);AppAnalytics.trackView(activity!!, "testi.faq") }
        this.view!!.findViewById<TextView>(R.id.statusView).setOnClickListener { BrowserActivity.start(activity!!, "System Status", Constants.LINK_STATUS) }
        this.view!!.findViewById<TextView>(R.id.ppView).setOnClickListener { BrowserActivity.start(activity!!, "Privacy Policy", Constants.LINK_PP) }
        this.view!!.findViewById<TextView>(R.id.tosView).setOnClickListener { BrowserActivity.start(activity!!, "Terms of Service", Constants.LINK_TOS) }
        // logOutDialog takes Unit so it fits the same shape as confirmation actions, but here it
        // runs directly with no confirmation.
        this.view!!.findViewById<TextView>(R.id.logOutView).setOnClickListener { logOutDialog(Unit) }
        // deleteAccountDialog is passed as a function reference and runs only if the user taps
        // Yes.
        this.view!!.findViewById<TextView>(R.id.deleteAccountView).setOnClickListener { showConfirmationDialog("Warning!", "You are about to delete account.\nIf you have purchased Premium account, you will lose this benefit.\nDo you want to proceed?", ::deleteAccountDialog) }
        loadUser()
    }

    private fun loadUser() {
        // A failed load is only logged, so user stays null and the support report is built without
        // it.
        bind(UserManager.getCurrentUser(::onUserLoaded, ::onFailedToLoadUser))
    }

    private fun onUserLoaded(user: User) {
        this@SettingsFragment.user = user
    }

    private fun onFailedToLoadUser(throwable: Throwable) {
        Timber.e(throwable)
    }

    private fun sendSupportEmail() {
        // user is set only by onUserLoaded, so it is null if loading has not finished or has
        // failed.
        EmailUtil.generateReport(activity!!, user)
    }

    /**
     * Connectivity changes are ignored on this screen.
     */
    override fun onConnectivityChange(isConnected: Boolean) {}

    private fun rateUs() {
        val uri = "market://details?id=" + context?.packageName
        val goToMarket = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // To count with Play market backstack, After pressing back button,
        // to taken back to our application, we need to add following flags to intent.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context?.packageName)
                    )
            )

        }

    }

    private fun logOutDialog(unit: Unit) {
        showProgressDialog(null, "Please wait...")
        // The analytics event is sent as soon as the request starts, not when it completes.
        bind(ApiRepositoryProvider.provide().logOut(UserManager.getCurrentUserId(), ::onLogOutSuccess, ::onLogOutFail))
        AppAnalytics.trackEvent("testi.force.signout")
    }
    private fun onLogOutSuccess(response: BaseResponse) {
        onLogout()
    }

    private fun onLogOutFail(throwable: Throwable) {
        Timber.e(throwable)
        // A failed server logout still ends in onLogout, so the user is signed out locally either
        // way.
        onLogout()
    }

    private fun onLogout() {
        hideProgressDialog()
        val intent = Intent(activity, LoginActivity::class.java)
        // The intent is built before finishAffinity closes this activity and those below it in the
        // task, so Back from the login screen cannot return here. If the fragment is detached,
        // activity is null and neither call runs.
        activity?.finishAffinity()
        activity?.startActivity(intent)
    }

    internal fun deleteAccountDialog(unit: Unit) {
        showProgressDialog(null, "Please wait...")
        // Deletion reuses the logout callbacks, so success and failure both lead to the login
        // screen.
        bind(ApiRepositoryProvider.provide().deleteAccount(UserManager.getCurrentUserId(), ::onLogOutSuccess, ::onLogOutFail))
    }

    private fun showConfirmationDialog(title: String, message: String, onConfirmAction: KFunction<Unit>) {
        AlertDialog.Builder(context!!)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Yes") {_,_->
                    @Suppress("UNCHECKED_CAST")
                    (onConfirmAction as (Unit) -> Unit).invoke(Unit)
                }
                .setNegativeButton("No", null)
                .create().show()
    }

}
