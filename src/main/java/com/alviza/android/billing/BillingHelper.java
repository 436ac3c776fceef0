/*
 * Runs an in-app purchase through the Play billing service at API version 3. connect binds the
 * service, and once the connection callback sets billingService, it runs the caller's runnable.
 * purchase then requests a buy intent, records a single pending purchase and launches the intent
 * from the Activity. onPurchaseResult must receive that Activity's result; it checks the response
 * code, signature, developer payload and product id, then reports through the pending callback.
 * Only one purchase can be pending, and pendingPurchase is cleared whenever a result is handled or
 * the launch fails.
 */
package com.alviza.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.GlobalSettings;
import com.alviza.android.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

    private Context context;
    private BillingHelper$BillingServiceConnection serviceConnection;
    /**
     * Set and cleared by the connection callbacks, and null until the service connects.
     */
    IInAppBillingService billingService;
    private String publicKey;
    private BillingHelper$Purchase pendingPurchase;

    /**
     * Shared by all instances and set by the first connect from the release-build check;
     * debuggable builds skip signature verification.
     */
    private static Boolean signatureVerification = null;

    private static final int IAB_API_VERSION = 3;

    /**
     * Each index equals its response code, and each entry starts with that code.
     */
    private static final String[] responseMessages = new String[] {
            "0:OK",
            "1:User Canceled",
            "2:Unknown",
            "3:Billing Unavailable",
            "4:Item unavailable",
            "5:Developer Error",
            "6:Error",
            "7:Item Already Owned",
            "8:Item not owned"
    };

    public BillingHelper(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Makes a connection with the GP billing helper service.
     * @param context the context to use for connection. This should point to a valid Activity
     *                        in order for the purchase flow to be available
     * @param onConnected a runnable to run upon successful connection
     */
    public void connect(Context context, Runnable onConnected) {
        // The context is used for binding, unbinding and purchasing; purchase works only if it is
        // an Activity.
        this.context = context;
        if (signatureVerification == null) {
            signatureVerification = GlobalSettings.isReleaseBuild(this.context);
        }
        serviceConnection = new BillingHelper$BillingServiceConnection(this, onConnected);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits the bind to the Play Store app's billing service.
        intent.setPackage("com.android.vending");
        this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void disconnect() {
        // The binding stands from connect on, whether or not the service is connected now.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
    }

    /**
     * @return false if some error occurred AND CALLBACK WON'T BE CALLED,
     *         true if purchase process started and callback would eventually be called
     */
    public boolean purchase(String productId, boolean subscription, BillingHelper$PurchaseCallback callback) {
        if (!(context instanceof Activity)) {
            LogUtils.verbose("Purchase can only be done from an Activity");
            return false;
        } else if (pendingPurchase != null) {
            LogUtils.verbose("Can't purchase - a purchase is already in progress");
            return false;
        }
        
        Activity parentActivity = (Activity) context;
        // The backup user id is sent as the developer payload, and onPurchaseResult compares it
        // with the payload returned in the result.
        String signature = ContactsPlusBaseSettings.getBackupUserId();

        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(IAB_API_VERSION, context.getPackageName(), 
                    productId, subscription ? "subs" : "inapp", 
                            signature);

            // A nonzero code, such as 7 ("Item Already Owned"), is logged and returns false
            // without calling the callback.
            int response = getResponseCode(buyIntentBundle);
            if (response != 0) {
                LogUtils.verbose("Unable to buy item " + productId + " , error response: " + getResponseMessage(response));
                return false;
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The purchase is recorded before launching so the result can be matched against
                // it; if the launch throws, it is reset below.
                pendingPurchase = new BillingHelper$Purchase(this, productId, signature, callback);
                // onPurchaseResult only accepts results that come back with this same request
                // code.
                parentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        2455464, new Intent(), 0, 0, 0);
                // result should be returned through "onPurchaseResult"
                return true;
            }
        } catch (RemoteException e) {
            LogUtils.verboseWithException("Error attempting to purchase item " + productId, e);
        } catch (IntentSender.SendIntentException e) {
            LogUtils.verboseWithException("Error attempting to purchase item " + productId, e);
        }
        // Reached only after an exception, so a failed launch doesn't block later purchases.
        pendingPurchase = null;
        return false;
    }

    /**
     * Call when the purchase activity returns a result.
     * @return true if result was meant for this helper, false otherwise
     */
    public boolean onPurchaseResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are left for the caller to handle.
        if (requestCode != 2455464) {
            return false;
        }

        // A result that arrives with nothing pending is still consumed, and the method returns
        // true.
        if (pendingPurchase == null) {
            LogUtils.verbose("Got purchase result without a pending purchase");
        } else {
            BillingHelper$PurchaseCallback callback = pendingPurchase.getCallback();
            try {
                if (resultCode == Activity.RESULT_CANCELED) {
                    LogUtils.verbose("Purchasing cancelled");
                    // Cancellation is reported as a null purchase, not as an error.
                    callback.onPurchased(null);
                } else {
                    int responseCode = getResponseCode(data.getExtras());
                    // Success needs both RESULT_OK and response code 0; any other mix reports the
                    // mapped message, such as "1:User Canceled".
                    if (resultCode != Activity.RESULT_OK || responseCode != 0) {
                        String responseMessage = getResponseMessage(responseCode);
                        LogUtils.verbose("Error purchasing product: " + responseMessage);
                        callback.onError(responseMessage);
                    } else {
                        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                        // getString throws JSONException when a field is missing, and the catch
                        // below reports "Internal error".
                        JSONObject purchaseDataJson = new JSONObject(purchaseData);
                        String productId = purchaseDataJson.getString("productId");
                        String developerPayload = purchaseDataJson.getString("developerPayload");
                        
                        // The checks run in order: signature (only when verification is on), then
                        // payload, then product id. The first one that fails sets the error
                        // message.
                        if (signatureVerification && !Security.verifyPurchase(publicKey, purchaseData, dataSignature)) {
                            LogUtils.verbose("Purchase signature verification FAILED for product ID " + productId);
                            callback.onError("Verification error");
                        } else if (!developerPayload.equals(pendingPurchase.getDeveloperPayload())) {
                            LogUtils.verbose("Purchase payload doesn't match response payload");
                            callback.onError("Payload mismatch");
                        } else if (!pendingPurchase.getProductId().equals(productId)) {
                            LogUtils.verbose("Purchase response product ID " + productId + 
                                             " doesn't match pending purchase product ID " + 
                                             pendingPurchase.getProductId());
                            callback.onError("Internal error");
                        } else {
                            // On success the callback gets a new Purchase carrying the token, not
                            // the pending request.
                            callback.onPurchased(new BillingHelper$Purchase(this, productId, purchaseDataJson.getString("purchaseToken")));
                        }
                    }
                }
            } catch (JSONException e) {
                LogUtils.verboseWithException("Error parsing purchase result", e);
                callback.onError("Internal error");
            } finally {
                // The finally block clears the pending purchase even if the callback throws, so
                // another purchase can start.
                pendingPurchase = null;
            }
        }
        return true;
    }

    /**
     * Reads RESPONSE_CODE as an Integer or a Long (a Long 7 becomes 7). A missing code counts as
     * 0, and any other type becomes 6 ("6:Error").
     */
    private int getResponseCode(Bundle purchaseInfo) {
        Object responseObject = purchaseInfo.get("RESPONSE_CODE");
        if (responseObject == null) {
            // a missing response code is treated as OK
            LogUtils.debugMarked("Billing bundle with null response code, assuming OK (known issue)");
            return 0;
        } if (responseObject instanceof Integer) {
            return (Integer) responseObject;
        } else if (responseObject instanceof Long) {
            return (int) (long) (Long) responseObject;
        } else {
            LogUtils.verbose("Unexpected type for bundle response code: " + responseObject.getClass());
            return 6;
        }
    }

    private static String getResponseMessage(int responseCode) {
        String response;
        try {
            // A code outside 0 to 8 falls outside the array and gives "Unknown error".
            response = responseMessages[responseCode];
        } catch (ArrayIndexOutOfBoundsException e) {
            response = "Unknown error";
        }
        return response;
    }

}
