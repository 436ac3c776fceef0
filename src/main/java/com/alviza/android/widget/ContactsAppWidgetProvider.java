/*
 * Renders the contacts home-screen widget and handles its edit-mode toggle. A broadcast with the
 * settings-toggle action stores the requested edit flag in that widget's own preferences and then
 * redraws every instance of this provider; any other broadcast goes to the standard
 * AppWidgetProvider handling. Each redraw reads the widget's saved filter and theme and builds a
 * RemoteViews: a grid fed by ContactWidgetService, a themed header, and a settings button whose
 * broadcast carries the inverted flag. Grid taps open ActionSelectorDialogActivity in edit mode
 * and ContactsWidgetActionActivity otherwise.
 */
package com.alviza.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.utils.Analytics;
import com.alviza.android.utils.LogUtils;

import java.util.Locale;

public class ContactsAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The custom toggle action is checked first, so it never reaches the base class, which
        // would not recognise it.
        if (action != null && action.equals("com.alviza.android.widget.settings_toggle")) {
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // A missing extra yields -1, so both -1 and 0 skip the preference write. All widgets
            // are still redrawn below.
            if (widgetId > 0) {
                boolean editMode = intent.getBooleanExtra("com.alviza.android.widget.settings_toggle", false);
                SharedPreferences prefs = ContactsAppWidgetUtils.getWidgetPreferences(context, widgetId);
                // The flag is stored under the same key as the action and read back by
                // updateWidgetViews during the redraw that follows.
                prefs.edit().putBoolean("com.alviza.android.widget.settings_toggle", editMode).commit();
                if (editMode) {
                    Analytics.trackEvent("Clicks", "Usability", "Edit button");
                    Toast.makeText(context, R.string.tapp_a_contact_to_edit, Toast.LENGTH_LONG).show();
                }
            }
            // Every instance of this provider is refreshed, not only the one whose button was
            // tapped.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, getClass());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId);
        }
    }

    /**
     * The filter is null when the widget has never been configured. It is passed on unchanged.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        SharedPreferences widgetPrefs = ContactsAppWidgetUtils.getWidgetPreferences(context, widgetId);
        String filter = widgetPrefs.getString("com.alviza.android.contacts_filter", null);
        LogUtils.logLevel(1, "Filter for widgetId " + widgetId + " is " + filter);
        updateWidgetViews(context, appWidgetManager, widgetId, filter);
    }

    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int widgetId, String filter) {
        SharedPreferences widgetPrefs = ContactsAppWidgetUtils.getWidgetPreferences(context, widgetId);
        // A missing theme value defaults to "light", and any name not found in the theme map falls
        // back to the light widget style.
        int currentTheme = ContactsAppWidgetUtils.getThemeResourceId(widgetPrefs.getString("theme", "light"));

        boolean editMode = widgetPrefs.getBoolean("com.alviza.android.widget.settings_toggle", false);

        // Wrapping the context in the widget's theme lets each resolveThemeAttribute call below
        // read this widget's own theme attributes.
        Context widgetContext = new ContextThemeWrapper(context, currentTheme);
        // Set up the intent that starts the ContactWidgetService, which will provide the views for this collection.
        Intent intent = new Intent(widgetContext, ContactWidgetService.class);
        intent.putExtra("com.alviza.android.contacts_filter", filter);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Intent equality ignores extras, so a per-widget data URI keeps service intents for
        // different widgets distinct. This lets the host keep a separate adapter for each widget.
        intent.setData(Uri.fromParts("content", String.valueOf(widgetId), null));

        RemoteViews widgetView = new RemoteViews(widgetContext.getPackageName(), R.layout.desktop_widget_grid);
        widgetView.setRemoteAdapter(R.id.contacts_grid, intent);
        Intent clickIntent = createClickIntent(widgetContext, editMode);
        // The template is completed by the fill-in intent that the views factory attaches to each
        // grid cell.
        PendingIntent onClick = PendingIntent.getActivity(widgetContext, 1, clickIntent, 0);
        widgetView.setPendingIntentTemplate(R.id.contacts_grid, onClick);
        widgetView.setOnClickPendingIntent(R.id.icon,
                PendingIntent.getActivity(widgetContext, 1, new Intent(widgetContext, ContactsBoardProxyActivity.class), 0));

        // When the theme does not define the attribute, resolveThemeAttribute returns the fallback
        // passed as its last argument.
        widgetView.setInt(android.R.id.title, "setBackgroundResource",
                ContactsAppWidgetUtils.resolveThemeAttribute(widgetContext, R.attr.backgroundPrimary, 3));
        widgetView.setInt(R.id.frame, "setBackgroundResource",
                ContactsAppWidgetUtils.resolveThemeAttribute(widgetContext, R.attr.frameColorWidget, 3));

        if (editMode) {
            widgetView.setTextViewText(R.id.group_name, widgetContext.getString(R.string.edit_widget));
        } else {
            // Outside edit mode, the title shows the parsed filter's selection text, upper-cased
            // in the default locale.
            widgetView.setTextViewText(R.id.group_name, ContactsPlusBaseSettings.parseFilterSelector(filter).getSelection().toUpperCase(Locale.getDefault()));
            widgetView.setTextColor(R.id.group_name, widgetContext.getResources()
                    .getColor(ContactsAppWidgetUtils.resolveThemeAttribute(widgetContext, R.attr.titleColor, R.color.title_color)));
        }

        // In edit mode the button shows the themed veeWidgetHeader drawable; otherwise it shows
        // the edit icon. The icon therefore reflects the mode the widget is in now.
        widgetView.setImageViewResource(R.id.settings, editMode ? ContactsAppWidgetUtils.resolveThemeAttribute(widgetContext, R.attr.veeWidgetHeader, R.drawable.vee_widget_header)
                : ContactsAppWidgetUtils.resolveThemeAttribute(widgetContext, R.attr.ic_menu_edit, android.R.drawable.ic_menu_edit));
        widgetView.setInt(R.id.settings, "setBackgroundResource", ContactsAppWidgetUtils.resolveThemeAttribute(widgetContext, R.attr.clickableBg, 3));
        Intent settingsIntent = new Intent(widgetContext, ContactsAppWidgetProvider.class);
        settingsIntent.setAction("com.alviza.android.widget.settings_toggle");
        // PendingIntent matching ignores extras, and flags 0 return an existing match unchanged. A
        // timestamp URI makes each settings intent distinct, so the flag extra is never stale.
        settingsIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The extra holds the opposite of the current mode, so each tap flips it. For example,
        // false now sends true, which onReceive stores.
        settingsIntent.putExtra("com.alviza.android.widget.settings_toggle", !editMode);
        widgetView.setOnClickPendingIntent(R.id.settings, PendingIntent.getBroadcast(widgetContext, 2, settingsIntent, 0));

        widgetView.setEmptyView(R.id.contacts_grid, R.id.empty_view);
        widgetView.setInt(R.id.contacts_grid, "setBackgroundResource", ContactsAppWidgetUtils.resolveThemeAttribute(widgetContext, R.attr.backgroundPrimary,
                3));
        // The empty view starts hidden.
        widgetView.setViewVisibility(R.id.empty_view, View.GONE);

        // updateAppWidget replaces the whole layout. notifyAppWidgetViewDataChanged then makes the
        // factory reload its contacts through onDataSetChanged.
        appWidgetManager.updateAppWidget(widgetId, widgetView);//sets widget's view, not just data update
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.contacts_grid);
    }

    /**
     * Builds the activity intent for grid taps, choosing the target by mode. A timestamp URI keeps
     * each intent distinct, and the flags start the activity in a fresh task that stays out of
     * history and recents.
     */
    public static Intent createClickIntent(Context context, boolean editMode) {
        Intent intent;
        if (editMode) {
            intent = new Intent(context, ActionSelectorDialogActivity.class);
        } else {
            intent = new Intent(context, ContactsWidgetActionActivity.class);
        }
        intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
