// Part of the billing stand-in (see BillingClient.java): the Play billing service cannot be had here.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
