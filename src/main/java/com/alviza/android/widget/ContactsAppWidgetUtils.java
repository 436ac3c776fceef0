/*
 * Shared helpers for the widget. A theme-name-to-style map is built once, when the class loads,
 * from two parallel resource arrays. Per-widget preferences live in one file per widget id. Theme
 * attributes are resolved through a theme-wrapped context. The nested enum defines the tap actions
 * a contact cell can carry, each with a persisted numeric id, a label and a badge attribute.
 */
package com.alviza.android.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ContactsAppWidgetUtils {

    /**
     * Keys are lower-cased. Filling the map needs ContactsPlusWidgetApplication.getInstance2() to
     * be non-null, so this class must not load before the application's onCreate.
     */
    private static Map<String,Integer> themeResourceIds = new HashMap<>();
    static {
        Resources resources = ContactsPlusWidgetApplication.getInstance2().getResources();
        String [] keys = resources.getStringArray(R.array.themePrefsValues);
        TypedArray themeResourcesArray = resources.obtainTypedArray(R.array.themeResources);
        // Iteration stops at the shorter array, and entries whose resource id is 0 are skipped.
        for (int i = 0; i < keys.length && i < themeResourcesArray.length(); i++ ) {
            int value = themeResourcesArray.getResourceId(i, 0);
            if (value != 0) {
                themeResourceIds.put(keys[i].toLowerCase(Locale.getDefault()), value);
            }
        }
        themeResourcesArray.recycle();
    }


    public static int getThemeResourceId(String theme) {
        // The lookup is exact against lower-cased keys. A value such as "Dark" misses and falls
        // back to Contacts_Widget_Light.
        return themeResourceIds.containsKey(theme) ? themeResourceIds.get(theme) : R.style.Contacts_Widget_Light;
    }

    /**
     * Reads the widget's theme from its preferences on every call, so a theme change applies on
     * the next redraw.
     */
    public static int getThemedAttribute(Context context, int widgetId, int attr, int def) {
        String widgetTheme = getWidgetPreferences(context, widgetId).getString("theme",
                "light");
        int currentTheme = getThemeResourceId(widgetTheme);
        return resolveThemeAttribute(new ContextThemeWrapper(context, currentTheme), attr, def);
    }

    public static int resolveThemeAttribute(Context context, int attr, int def) {
        TypedValue typedValue = new TypedValue();
        // The fallback is used only when the theme lacks the attribute. If the attribute resolves
        // to a plain value rather than a resource, resourceId is 0.
        return context.getTheme().resolveAttribute(attr, typedValue, true) ? typedValue.resourceId : def;
    }

    public static SharedPreferences getWidgetPreferences(Context context, int widgetId) {
        // For example, widget 42 uses the preference file "ContactsPlus42".
        return context.getSharedPreferences("ContactsPlus" + widgetId, Context.MODE_PRIVATE);
    }

    /**
     * The numeric ids 0, 1, 2 and 20 are what preferences store. Labels are fetched from the
     * application when the enum first loads.
     */
    public enum ContactsWidgetClickAction {
        CALL(R.string.call, 0, R.attr.widgetPhoneBadge),
        TEXT(R.string.menu_sendTextMessage, 1, R.attr.widgetSmsBadge),
        PROFILE(R.string.enter_profile, 2, R.attr.widgetContactBadge),
        WHATSAPP(R.string.widget_action_whatsapp, 20, R.attr.widgetBadgeWhatsapp){
            @Override
            public boolean hasContactData(long contactId) {
                Cursor cursor = null;
                try {
                    String selection = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " =?";
                    cursor = ContactsPlusWidgetApplication.getInstance2().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Contacts._ID} ,
                            selection , new String [] {String.valueOf(contactId), "vnd.android.cursor.item/vnd.com.whatsapp.profile"}, null);
                    return cursor != null && cursor.getCount() > 0;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        };
        private String label;
        private int id;

        public static final ContactsWidgetClickAction defaultAction = CALL;
        private int badgeResourceId;


        /**
         * Linear scan over the values. An unknown id such as 5 returns CALL.
         */
        public static ContactsWidgetClickAction fromId (int id){
            for (ContactsWidgetClickAction action : values())
                if (id == action.getId())
                    return action;
            return defaultAction;
        }

        ContactsWidgetClickAction(int labelResourceId, int id, int attr) {
            // The label string is fixed once, at class load.
            label = ContactsPlusWidgetApplication.getInstance2().getString(labelResourceId);
            this.id = id;
            this.badgeResourceId = attr;
        }
        private static String[] labels = null;



        public String toString() {
            return label;
        }
        public int getId() {
            return id;
        }

        public int getBadgeResourceId() {
            return badgeResourceId;
        }

        /**
         * All actions except WHATSAPP report that data is present without querying.
         */
        public boolean hasContactData(long contactId) {
            return true;
        }
    }
}
