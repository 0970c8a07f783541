package com.obnebex.testi.constants;

import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * Declares no members of its own; every method comes from PurchasesUpdatedListener.
 */
public interface BillingListener extends PurchasesUpdatedListener {
}
