/*
 * Base activity that runs the premium in-app purchase. startPremiumPurchase launches the billing
 * flow through BillingHelper, and its listener callback onPurchasesUpdated passes each purchase to
 * handlePurchase. A new, unacknowledged purchase is acknowledged, the local licence is marked
 * active, the server is told through apiClient, and the subclass's onPremiumUnlocked runs. The
 * Prefs boolean under premiumKey stays false until the server call succeeds, so onCreate sends the
 * call again on a later launch while the user is premium locally. The helper is created in
 * onCreate and disconnected in onDestroy.
 */
package com.obnebex.testi.activities

import android.os.Bundle
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.obnebex.testi.constants.Analytics
import com.obnebex.testi.constants.BillingHelper
import com.obnebex.testi.constants.BillingListener
import com.obnebex.testi.constants.UserPrefs
import com.obnebex.testi.network.BaseResponse
import com.pixplicity.easyprefs.library.Prefs
import timber.log.Timber

abstract class BillingActivity : BaseActivity(), BillingListener {

    private var billing: BillingHelper? = null
    private var premiumKey = UserPrefs.licenceHash

    /**
     * Storing false keeps the check in onCreate active, so a failed server update is sent again
     * the next time the activity is created.
     */
    private fun onSetUserPremiumError(error: Throwable) {
        Timber.e(error)
        Prefs.putBoolean(premiumKey, false)
        Analytics.logEvent("testi.buy.premium.server.error")
    }

    private fun onSetUserPremiumSuccess(response: BaseResponse) {
        Prefs.putBoolean(premiumKey, true)
        Analytics.logEvent("testi.buy.premium.server.success")
    }

    private fun handlePurchase(purchase: Purchase) {
        Timber.d("[Billing] handlePurchase: premium")
        // Purchases in any other state fall through untouched, and acknowledged ones are only
        // logged, so a repeated callback never unlocks a second time.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (purchase.isAcknowledged) {
                Timber.d("[Billing] isAcknowledged == true")
            } else {
                Timber.d("[Billing] isAcknowledged == false")
                billing?.acknowledgePurchase(purchase.purchaseToken)
                Analytics.logEvent("testi.buy.premium.success")
                UserPrefs.setLicenceActive(UserPrefs.licence, true)
                setUserPremium()
                onPremiumUnlocked()
            }
        }
    }

    private fun setUserPremium() {
        Analytics.logEvent("testi.buy.premium.server.set")
        addDisposable(
            apiClient.setUserPremium(UserPrefs.userId,
                ::onSetUserPremiumSuccess,
                ::onSetUserPremiumError)
        )
    }

    /**
     * The analytics event is tagged with the first six characters of the licence when one is set.
     */
    fun startPremiumPurchase() {
        billing?.launchPurchaseFlow("com.obnebex.testi.premium")
        with(Analytics) {
            UserPrefs.licence.let {
                when {
                    (it.isNotEmpty()) -> logEvent(
                        "testi.buy.premium", listOf("user" to it.substring(0, 6))
                    )
                    else -> logEvent("testi.buy.premium")
                }
            }
        }


    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchasesList: MutableList<Purchase>?) {
        Timber.d("[Billing] onPurchasesUpdated")
        // A null list is ignored and billingResult is never inspected, so only each purchase's own
        // state decides what happens.
        purchasesList?.forEach { handlePurchase(it) }
    }

    abstract fun onPremiumUnlocked()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity is both the context and the listener, and calls on billing are null-safe,
        // so they do nothing before this line runs.
        billing = BillingHelper(this, this)
        // Retry the server update if it has not been confirmed yet.
        if (UserPrefs.isPremium() && !Prefs.getBoolean(premiumKey, false)) {
            setUserPremium()
        }
    }

    override fun onDestroy() {
        billing?.disconnect()
        super.onDestroy()
    }
}
