/*
 * Links the Android service-binding callbacks to a BillingHelper. On connect it stores the binder
 * as an IInAppBillingService in the helper's package-visible field and then runs the caller's
 * runnable; on disconnect it clears that field.
 */
package com.alviza.android.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

class BillingHelper$BillingServiceConnection implements ServiceConnection {

    final BillingHelper helper;
    private Runnable onConnected;

    public BillingHelper$BillingServiceConnection(BillingHelper helper, Runnable onConnected) {
        this.helper = helper;
        this.onConnected = onConnected;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.helper.billingService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.helper.billingService = IInAppBillingService.Stub.asInterface(service);
        // This runs after the field is set, so the runnable can start a purchase straight away;
        // binding callbacks arrive on the main thread.
        onConnected.run();
    }
}
