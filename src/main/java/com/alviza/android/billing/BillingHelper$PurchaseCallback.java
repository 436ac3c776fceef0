/*
 * Receives the outcome of a purchase flow: a purchase, null when the user cancels, or an error
 * message.
 */
package com.alviza.android.billing;

public interface BillingHelper$PurchaseCallback {
    void onPurchased(BillingHelper$Purchase purchase);
    void onError(String message);
}
