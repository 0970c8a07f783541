// Stand-in for Google Play Billing (com.android.billingclient.api; the Play store is not on these
// machines): the store is present, the product's details come back from the query, and every
// purchase flow answers that the user cancelled, so nothing is ever paid through the app. Only a
// test's own onPurchasesUpdated call can hand the app a completed purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class SkuDetails(val sku: String, val price: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

/** A purchase as the store reports it: JSON with purchaseToken, purchaseState and acknowledged. */
class Purchase(originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val purchaseToken: String get() = json.optString("purchaseToken")
    val purchaseState: Int get() = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE)
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
    }
}

class SkuDetailsParams(val skuType: String, val skusList: List<String>) {
    class Builder {
        private var type = BillingClient.SkuType.INAPP
        private var skus: List<String> = emptyList()
        fun setType(type: String) = apply { this.type = type }
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun build() = SkuDetailsParams(type, skus)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails?) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * build() checks nothing here; the real builder throws IllegalArgumentException when no
         * listener is set or enablePendingPurchases() was not called.
         */
        fun build() = BillingClient(listener)
    }

    /**
     * Setup succeeds at once, before this returns; the real client binds to the Play service and
     * reports later, possibly with a failure.
     */
    fun startConnection(stateListener: BillingClientStateListener) =
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))

    /**
     * Every requested SKU comes back at once with the same £4.99 GBP price, whatever the type; the
     * real query asks the store.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, detailsListener: SkuDetailsResponseListener) =
        detailsListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK),
            params.skusList.map { SkuDetails(it, "£4.99", 4_990_000, "GBP") }.toMutableList())

    /** The flow opens and the user leaves it unpaid. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The listener hears USER_CANCELED before this returns, with no purchase screen; in the
        // real library the result comes after the user acts.
        listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Acknowledge and consume always answer OK at once, without the store.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, ackListener: AcknowledgePurchaseResponseListener) =
        ackListener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))

    fun consumeAsync(params: ConsumeParams, consumeListener: ConsumeResponseListener) =
        consumeListener.onConsumeResponse(BillingResult(BillingResponseCode.OK), params.purchaseToken)

    companion object {
        @JvmStatic fun newBuilder(context: Context) = Builder(context)
    }
}
