/*
 * Connects to the Google Play Billing client as soon as an instance is built, then fetches details
 * for a single in-app product and caches them. Construction starts the connection, and a
 * successful setup calls querySkuDetails. Its async answer arrives in onSkuDetailsResponse, which
 * fills the skuDetails field and writes price preferences. launchPurchaseFlow depends on that
 * field being filled first. Purchase updates go to the handler, which is registered as the
 * client's purchases listener, while acknowledging or consuming is done by callers passing a
 * purchase token.
 */
package com.obnebex.testi.constants

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.pixplicity.easyprefs.library.Prefs
import timber.log.Timber

class BillingHelper internal constructor(
    private val activity: Activity,
    private val handler: BillingListener
) : SkuDetailsResponseListener, ConsumeResponseListener {
    /**
     * Built in the init block, and every billing call in the class goes through this client.
     */
    private var billingClient: BillingClient
    /**
     * Stays null until a successful product query, and launchPurchaseFlow depends on it.
     */
    private var skuDetails: SkuDetails? = null

    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        Timber.d("[Billing] onConsumeResponse")
    }

    /**
     * Premium is bought once: acknowledging keeps it owned, where consuming would give it up.
     */
    fun acknowledgePurchase(purchaseToken: String) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params) { Timber.d("[Billing] onAcknowledgePurchaseResponse") }
    }

    /**
     * Consuming lets the item be bought again; the result reaches only the logging callback in
     * onConsumeResponse.
     */
    fun consumeProduct(purchaseToken: String) {
        Timber.d("[Billing] consumeProduct")
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient.consumeAsync(consumeParams, this)
    }

    fun launchPurchaseFlow(productId: String): Int {
        // Copying the mutable field into a local lets the null check smart-cast for the builder
        // call.
        val skuDetails = skuDetails
        if (skuDetails != null) {
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            // Returns the launch's billing response code; when no product details are cached yet,
            // 0 is returned and no flow is opened.
            val result = billingClient.launchBillingFlow(activity, flowParams)
            return result.responseCode
        }
        return 0
    }

    fun disconnect() {}

    fun querySkuDetails() {
        Timber.d("[Billing] querySkuDetails")
        val skuList = mutableListOf("com.obnebex.testi.premium")
        val params = SkuDetailsParams.newBuilder()
            .setType(BillingClient.SkuType.INAPP)
            .setSkusList(skuList)
            .build()
        billingClient.querySkuDetailsAsync(params, this)
    }

    private fun updateProductDetails() {
        Timber.d("[Billing] updateProductDetails")
        skuDetails?.let { skuDetails ->
            val priceRaw = skuDetails.priceAmountMicros / 1000000.0
            // Price is stored three ways under separate preference keys: as a number, as a
            // currency code, and as the store's formatted text.
            Prefs.putDouble("premium_price", priceRaw)
            Prefs.putString("premium_currency", skuDetails.priceCurrencyCode)
            Prefs.putString("premium_price_text", skuDetails.price.toString())
        }
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult, list: MutableList<SkuDetails>?) {
        Timber.d("[Billing] onSkuDetailsResponse")
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        // Only OK stores data. The listed failure codes only log, and the remaining codes do
        // nothing, so the cached details and preferences keep their previous values.
        when (responseCode) {
            BillingResponseCode.OK -> {
                list?.let {
                    // Only the first result is kept, since the query asks for one product.
                    skuDetails = it.first()
                    updateProductDetails()
                }
            }
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                Timber.d("[Billing] Failed fetching SKUs")
            }
            BillingResponseCode.DEVELOPER_ERROR -> {
                Timber.d("[Billing] Failed fetching SKUs")
            }
            BillingResponseCode.ERROR -> {
                Timber.d("[Billing] Failed fetching SKUs")
            }
            BillingResponseCode.ITEM_UNAVAILABLE -> {
                Timber.d("[Billing] Failed fetching SKUs")
            }
            BillingResponseCode.SERVICE_UNAVAILABLE -> {
                Timber.d("[Billing] Failed fetching SKUs")
            }
            BillingResponseCode.SERVICE_DISCONNECTED -> {
                Timber.d("[Billing] Failed fetching SKUs")
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
            }
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
            }
            BillingResponseCode.ITEM_NOT_OWNED -> {
            }
            BillingResponseCode.USER_CANCELED -> {
            }
        }
    }

    init {
        billingClient = BillingClient
            .newBuilder(activity)
            .setListener(handler)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Timber.d("[Billing] onBillingSetupFinished")
                val responseCode = billingResult.responseCode
                // On any non-OK setup result no product query is made, so skuDetails stays null.
                if (responseCode == BillingResponseCode.OK) {
                    querySkuDetails()
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }
}
