/*
 * Drives the settings tab. onViewCreated wires each row's click to a browser page, a support
 * request, sign-out or account deletion, then starts loading the stored user. The loaded User is
 * kept in a field and handed to the support request, and refresh can replace it from the server.
 * Sign-out and deletion both show a progress dialog, call the server, and on either outcome clear
 * the back stack to the login screen. Every Rx subscription goes through addDisposable.
 */
package com.obnebex.testi.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obnebex.testi.R
import com.obnebex.testi.ViewIds
import com.obnebex.testi.activities.BrowserActivity
import com.obnebex.testi.activities.LoginActivity
import com.obnebex.testi.constants.Analytics
import com.obnebex.testi.constants.AppConstants
import com.obnebex.testi.constants.SupportLauncher
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.data.User
import com.obnebex.testi.network.ApiProvider
import com.obnebex.testi.network.BaseResponse
import timber.log.Timber
import kotlin.reflect.KFunction

class ProfileFragment : BaseFragment() {

    /**
     * Set only by onUserLoaded; null until the load finishes, or when it failed.
     */
    private var user: User? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A tap before loadUser finishes, or after it failed, sends a null user.
        requireView().findViewById<TextView>(ViewIds.support).setOnClickListener {
            showUserDetails()
        }

        requireView().findViewById<TextView>(ViewIds.faq).setOnClickListener {
            // activity!! throws if the fragment is detached when the click is handled.
            BrowserActivity.start(activity!!, "FAQ", AppConstants.FAQ_URL)
            Analytics.logScreen(activity!!, "testi.faq")
        }

        requireView().findViewById<TextView>(ViewIds.systemStatus).setOnClickListener {
            BrowserActivity.start(activity!!, "System Status", AppConstants.STATUS_URL)
        }

        requireView().findViewById<TextView>(ViewIds.privacyPolicy).setOnClickListener {
            BrowserActivity.start(activity!!, "Privacy Policy", AppConstants.PRIVACY_POLICY_URL)
        }

        requireView().findViewById<TextView>(ViewIds.termsOfService).setOnClickListener {
            BrowserActivity.start(activity!!, "Terms of Service", AppConstants.TERMS_URL)
        }

        requireView().findViewById<TextView>(ViewIds.signOut).setOnClickListener {
            // Sign-out runs at once, without the confirmation dialog that account deletion goes
            // through.
            signOut(Unit)
        }

        requireView().findViewById<TextView>(ViewIds.deleteAccount).setOnClickListener {
            // Deletion runs only when Yes is tapped. ::deleteAccount takes a single Unit, which
            // fits the cast in showConfirmDialog.
            showConfirmDialog("Warning!",
                    "You are about to delete your Testi account.\n" +
                            "If you have purchased Premium account, you will lose this benefit permanently(!).\n" +
                            "Would you like to proceed?",
                    ::deleteAccount)
        }

        // Runs after every listener is set; the result arrives later on the main thread.
        loadUser()
    }

    //region Private

    private fun loadUser() {
        // Failures are only logged, so user stays unset.
        addDisposable(UserPrefs.loadUser(::onUserLoaded, ::onFailedToLoadUser))
    }

    /**
     * Both the local load and refresh call this, so whichever finishes last sets user.
     */
    private fun onUserLoaded(user: User) {
        this.user = user
    }

    /**
     * Reloads the user from the server, e.g. after the test centres changed.
     */
    fun refresh(limit: Boolean, force: Boolean) {
        val client = ApiProvider.get()
        // force picks the server's refresh call and otherwise a plain read. Both report to the
        // same callbacks as the local load.
        addDisposable(if (force) client.refreshUserDetails(limit, UserPrefs.userId, ::onUserLoaded, ::onFailedToLoadUser)
            else client.getUserDetails(limit, UserPrefs.userId, ::onUserLoaded, ::onFailedToLoadUser))
    }

    private fun onFailedToLoadUser(throwable: Throwable) {
        // Logged at debug level only; no message is shown and user keeps its previous value.
        Timber.d(throwable)
    }

    private fun deleteAccount(unit: Unit) {
        showProgress(null, "Please wait...")
        // Deletion shares the sign-out callbacks, so it ends on the login screen like a sign-out,
        // even when the call fails.
        addDisposable(ApiProvider.get().deleteUser(UserPrefs.userId, ::onLogOutSuccess, ::onLogOutFail))
    }

    private fun signOut(unit: Unit) {
        showProgress(null, "Please wait...")
        addDisposable(ApiProvider.get().logOut(UserPrefs.userId, ::onLogOutSuccess, ::onLogOutFail))
        // Logged when the request starts, before its result is known.
        Analytics.logEvent("testi.force.signout")
    }

    private fun onLogOutSuccess(response: BaseResponse) {
        navigateToLogin()
    }

    private fun onLogOutFail(throwable: Throwable) {
        // A failed call still leads to the login screen, so the user leaves settings either way.
        Timber.d(throwable)
        navigateToLogin()
    }

    private fun navigateToLogin() {
        // Dismissed first so the progress dialog is not left attached to an activity that is
        // finishing.
        dismissProgress()
        val intent = Intent(activity, LoginActivity::class.java)
        // Finishes this activity and those below it with the same affinity, so Back cannot return
        // here; if the fragment is detached, both calls do nothing.
        activity?.finishAffinity()
        activity?.startActivity(intent)
    }

    private fun showUserDetails() {
        // user may be null here and is passed on as is.
        SupportLauncher.sendSupportRequest(activity!!, user)
    }

    private fun showConfirmDialog(
            title: String,
            message: String,
            onConfirmAction: KFunction<Unit>) {
        // context!! throws when the fragment is detached.
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(title)
        builder.setMessage(message)

        // The cast holds only for a reference taking a single Unit parameter; any other signature
        // throws ClassCastException when Yes is tapped.
        builder.setPositiveButton("Yes") { _, _ ->
            @Suppress("UNCHECKED_CAST")
            (onConfirmAction as (Unit) -> Unit)(Unit)
        }

        // A null listener means No just dismisses the dialog.
        builder.setNegativeButton("No", null)

        builder.create().show()
    }

    //endregion

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_preference, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
