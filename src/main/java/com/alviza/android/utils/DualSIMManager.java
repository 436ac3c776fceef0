package com.alviza.android.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.alviza.android.ContactsPlusBaseApplication;

import java.util.List;

/**
 * Points a call intent at one SIM: the slot extras that dialers read, and the SIM's phone account.
 */
public class DualSIMManager {
    private static DualSIMManager instance;

    public static synchronized DualSIMManager getInstance() {
        if (instance == null) {
            instance = new DualSIMManager();
        }
        return instance;
    }

    /**
     * @param sim the SIM slot, 0 for the first
     */
    public void setSimForIntent(Intent intent, int sim) {
        intent.putExtra("com.android.phone.extra.slot", sim);
        intent.putExtra("simSlot", sim);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager telecom = (TelecomManager) ContactsPlusBaseApplication.getInstance()
                    .getSystemService(Context.TELECOM_SERVICE);
            List<PhoneAccountHandle> accounts = telecom.getCallCapablePhoneAccounts();
            if (sim < accounts.size()) {
                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accounts.get(sim));
            }
        }
    }
}
