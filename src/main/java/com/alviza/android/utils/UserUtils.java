/*
 * Builds a Bundle describing the user and the device: a random UUID made on the first call and
 * stored through ContactsPlusBaseSettings so later calls reuse it, plus the model, SDK level and
 * default locale.
 */
package com.alviza.android.utils;

import android.os.Build;
import android.os.Bundle;

import com.alviza.android.ContactsPlusBaseSettings;

import java.util.Locale;
import java.util.UUID;

public class UserUtils {

    /**
     * The user's unique id, made once and kept in the settings, with the device's facts.
     */
    public static Bundle getUserInfoBundle() {
        String uniqueId = ContactsPlusBaseSettings.getUniqueId();
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            ContactsPlusBaseSettings.setUniqueId(uniqueId);
        }
        Bundle user = new Bundle();
        user.putString("uid", uniqueId);
        user.putString("model", Build.MODEL);
        user.putInt("sdk", Build.VERSION.SDK_INT);
        // Locale.toString gives forms such as en_US.
        user.putString("lang", Locale.getDefault().toString());
        return user;
    }
}
