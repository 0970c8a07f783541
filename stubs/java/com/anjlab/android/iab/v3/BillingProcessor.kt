// Stand-in for the anjlab In-App Billing availability check (com.anjlab.android.iab.v3): the
// store is present on the device this app runs on (see the Play Billing stand-in).
package com.anjlab.android.iab.v3

import android.content.Context

object BillingProcessor {
    /**
     * Always true, unlike the real check of the device.
     */
    @JvmStatic
    fun isIabServiceAvailable(context: Context): Boolean = true
}
