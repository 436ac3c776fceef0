/*
 * An abstract Activity that carries one purchase from start to finish. It reads the product id,
 * subscription flag and public key from its Intent, binds the billing service, and starts the
 * purchase once connected. It forwards activity results to the helper and reports to the subclass
 * through onPurchased or onError, finishing after each outcome; subclasses supply those two
 * methods.
 */
package com.alviza.android.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alviza.android.utils.LogUtils;

public abstract class PurchaseActivity extends Activity {

    private BillingHelper billingHelper;
    private String productId;
    private boolean subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            LogUtils.verbose("Couldn't get intent for purchase activity");
            onError("Internal error");
            finish();
            return;
        }

        this.productId = intent.getStringExtra("productId");
        this.subscription = intent.getBooleanExtra("subscription", false);
        // This key is passed to BillingHelper and used there to verify purchase signatures.
        String googleKey = intent.getStringExtra("key");

        // When either value is missing, the activity finishes before binding, so billingHelper
        // stays null; onDestroy and onActivityResult check for that.
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(googleKey)) {
            LogUtils.verbose("Missing product ID or key for purchase activity");
            onError("Internal error");
            finish();
            return;
        }

        billingHelper = new BillingHelper(googleKey);
        
        // Let's start things off by binding to the billing service
        billingHelper.connect(this, new Runnable() {
            @Override
            public void run() {
                startPurchase();
            }
        });
    }


    protected void startPurchase() {
        // A false return means the callback will never be called, so the error is reported and the
        // activity finished here.
        if (!billingHelper.purchase(productId, subscription, new BillingHelper$PurchaseCallback() {
            @Override
            public void onPurchased(BillingHelper$Purchase purchase) {
                PurchaseActivity.this.onPurchased(purchase);
                finish();
            }

            @Override
            public void onError(String error) {
                PurchaseActivity.this.onError(error);
                finish();
            }
        })) {
            LogUtils.verbose("Error attempting to purchase");
            onError("Internal error");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            // Unbinds the service that connect bound.
            billingHelper.disconnect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper doesn't claim, or any result when no helper exists, go to the default
        // handling.
        if (billingHelper == null || !billingHelper.onPurchaseResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public abstract void onPurchased(BillingHelper$Purchase purchase);

    public abstract void onError(String message);
}
