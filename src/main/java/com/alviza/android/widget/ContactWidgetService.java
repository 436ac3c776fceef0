package com.alviza.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViewsService;

public class ContactWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {

		// -1 when the intent carries no widget id.
		final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		final SharedPreferences prefs = ContactsAppWidgetUtils
				.getWidgetPreferences(this, appWidgetId);
		// A stored filter beginning with the digit 5 selects the user-defined factory; any other
		// value, or none stored yet, gets ContactsRemoteViewsFactory.
		final String filter = prefs.getString("com.alviza.android.contacts_filter", null);
		if (filter != null && filter.startsWith(String.valueOf(5))) {
			return new UserDefinedContactsRemoteViewsFactory(this.getApplicationContext(), intent);

		}
		return new ContactsRemoteViewsFactory(this.getApplicationContext(), intent);
	}
}
