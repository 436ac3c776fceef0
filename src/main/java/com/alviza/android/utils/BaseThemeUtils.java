package com.alviza.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.widget.R;

import java.util.Arrays;

/**
 * The app theme is the one named by ContactsPlusBaseSettings.getTheme(): its index in
 * themePrefsValues picks the style in the application's getThemeResourcesId() array.
 */
public class BaseThemeUtils {
    private static int theme = 0;

    public static void init(Context context) {
        Resources res = context.getResources();
        int index = Arrays.asList(res.getStringArray(R.array.themePrefsValues)).indexOf(ContactsPlusBaseSettings.getTheme());
        TypedArray themes = res.obtainTypedArray(ContactsPlusBaseApplication.getInstance().getThemeResourcesId());
        theme = (index >= 0 && index < themes.length()) ? themes.getResourceId(index, 0) : 0;
        themes.recycle();
    }

    /**
     * Returns def when no theme was found for the setting.
     */
    public static int resolveThemeOrDefault(int def) {
        return theme != 0 ? theme : def;
    }

    public static void setActivityTheme(Activity activity, int def) {
        activity.setTheme(resolveThemeOrDefault(def));
    }

    /**
     * The resource the attribute points to in the context's theme, or def when it has none.
     */
    public static int getThemeAttribute(Context context, int attr, int def) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) && value.resourceId != 0 ? value.resourceId : def;
    }
}
