package com.obnebex.testi.constants;

import com.android.billingclient.api.h_2;

/**
 * Declares no members of its own; every method comes from h_2.
 */
public interface BillingListener extends h_2 {
}
