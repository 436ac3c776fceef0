/*
 * Publishes the running application as a static singleton through getInstance2. It is assigned
 * before super.onCreate, so code running during base initialisation can already reach it; before
 * onCreate it is null.
 */
package com.alviza.android.widget;

import com.alviza.android.ContactsPlusBaseApplication;

public class ContactsPlusWidgetApplication extends ContactsPlusBaseApplication {

    private static ContactsPlusWidgetApplication instance = null;

    public static ContactsPlusWidgetApplication getInstance2() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }

}
