/*
 * Base activity for screens that sell premium: it wires a PaymentUtil billing helper to the
 * activity lifecycle and syncs premium status with the server. PaymentUtil is created in onCreate
 * and released in onDestroy, and billing results in onActivityResult go to its billing processor
 * first. A completed purchase consumes the product, marks the current user premium in UserManager,
 * sends the flag to the server and then calls onRefreshUI. A pref under premiumKey records whether
 * the server accepted the flag, and onCreate sends it again when the user is premium locally but
 * that pref is unset.
 */
package com.obnebex.testi.activities

import android.content.Intent
import android.os.Bundle

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.obnebex.testi.network.BaseResponse
import com.obnebex.testi.utils.AppAnalytics
import com.obnebex.testi.utils.PaymentUtil
import com.obnebex.testi.utils.UserManager
import com.pixplicity.easyprefs.library.Prefs

import timber.log.Timber

abstract class PaymentActivity : BaseActivity(), BillingProcessor.IBillingHandler {

    private var paymentUtil: PaymentUtil? = null
    /**
     * This is read once when the activity is constructed, so a later change to the current user's
     * key is not seen by this instance.
     */
    private var premiumKey = UserManager.currentUserPremiumKey

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paymentUtil = PaymentUtil(this, this)

        //Fix premium issues
        if (UserManager.isCurrentUserPremium && !Prefs.getBoolean(premiumKey, false)) {
            // Only the success callback sets the premiumKey pref, so this retries a sync that
            // failed earlier or never ran.
            saveOnServer()
        }
    }

    override fun onDestroy() {
        // The billing helper is released before the superclass tears down the activity.
        paymentUtil?.onDestroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d("onActivityResult")
        // handleActivityResult returns true when the billing processor consumed the result;
        // anything else falls through to default handling.
        if (!paymentUtil?.billingProcessor?.handleActivityResult(requestCode, resultCode, data)!!) {
            Timber.d("onActivityResult - handled by default")
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            Timber.d("onActivityResult - handled by billing processor")
        }
    }

    fun makePurchase() {
        // This only starts the purchase flow; the outcome arrives later in onProductPurchased or
        // onBillingError.
        paymentUtil?.makePurchase("com.obnebex.testi.premium")

        with(UserManager.currentUserLicence) {
            when {
                length > 0 -> {
                    // The event is tagged with the first six characters of the licence rather than
                    // the whole licence.
                    val user = this.substring(0,6)
                    AppAnalytics.trackEvent("testi.buy.premium", listOf("user" to user))
                }
                else -> AppAnalytics.trackEvent("testi.buy.premium")
            }
        }
    }

    //Billing callbacks

    override fun onBillingInitialized() {
        Timber.d("onBillingInitialized")
        val details = paymentUtil?.getProductDetails("com.obnebex.testi.premium")
        if (details != null) {
            // Price, currency and display text are cached in prefs so they can be read later
            // without the billing connection.
            Prefs.putDouble("premium_price", details.priceValue)
            Prefs.putString("premium_currency", details.currency)
            Prefs.putString("premium_price_text", details.priceText)
        }

    }

    override fun onPurchaseHistoryRestored() {
        Timber.d("onPurchaseHistoryRestored")
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        Timber.d("onProductPurchased. Product: $productId")

        // Once consumed, the purchase is no longer reported as owned by billing, so premium status
        // is kept by UserManager and the server.
        paymentUtil?.consumeProduct(productId)

        AppAnalytics.trackEvent("testi.buy.premium.success")
        UserManager.setUserPremium(UserManager.currentUserLicence, true)
        saveOnServer()
        onRefreshUI()
    }

    private fun saveOnServer() {
        AppAnalytics.trackEvent("testi.buy.premium.server.set")
        // The result lands in onSetUserPremiumSuccess or onSetUserPremiumError, which set the pref
        // that onCreate checks.
        bind(apiRepository.setUserPremium(
                UserManager.getCurrentUserId(),
                ::onSetUserPremiumSuccess,
                ::onSetUserPremiumError)
        )
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        Timber.d(error, "onBilling error. Code: $errorCode")

        // If the error or its message is null, the elvis branch records only the error code.
        error?.message?.let { errorMessage ->
            AppAnalytics.trackEvent(
                "testi.buy.premium.error",
                listOf("error" to errorMessage, "errorCode" to "$errorCode"))
        } ?: also { AppAnalytics.trackEvent("testi.buy.premium.error", listOf("errorCode" to "$errorCode")) }
    }

    /**
     * Subclasses redraw here after a successful purchase.
     */
    abstract fun onRefreshUI()

    //Server callbacks

    private fun onSetUserPremiumSuccess(response: BaseResponse) {
        Prefs.putBoolean(premiumKey, true)
        AppAnalytics.trackEvent("testi.buy.premium.server.success")
    }

    private fun onSetUserPremiumError(error: Throwable) {
        Timber.e(error)
        // Storing false makes the next onCreate retry the server sync while the user stays premium
        // locally.
        Prefs.putBoolean(premiumKey, false)
        AppAnalytics.trackEvent("testi.buy.premium.server.error")
    }
}
