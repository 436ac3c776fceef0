/*
 * Holds a purchase in one of two forms. A pending request has the product id, developer payload
 * and callback, and is created when the buy flow starts. A completed purchase has the product id
 * and purchase token, and is handed to the callback. Fields that a constructor doesn't set stay
 * null.
 */
package com.alviza.android.billing;

public class BillingHelper$Purchase {

    final BillingHelper helper;
    private String productId;
    private String developerPayload;
    private String purchaseToken;
    private BillingHelper$PurchaseCallback callback;

    public BillingHelper$Purchase(BillingHelper helper, String productId, String developerPayload,
            BillingHelper$PurchaseCallback callback) {
        this.helper = helper;
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.callback = callback;
    }

    public BillingHelper$Purchase(BillingHelper helper, String productId, String purchaseToken) {
        this.helper = helper;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public BillingHelper$PurchaseCallback getCallback() {
        return callback;
    }
}
