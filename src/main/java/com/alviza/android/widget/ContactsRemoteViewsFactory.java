/*
 * Supplies the grid cells for a single widget. The constructor reads the widget id from the
 * intent, then the filter and default tap action from that widget's preferences. onCreate and
 * onDataSetChanged reload contacts in frequently-used order and log analytics at most once a day.
 * getViewAt builds each cell's name, photo, action badge and fill-in extras. Photos fall back from
 * a URI thumbnail to the contact's Data photo blob to a themed placeholder.
 */
package com.alviza.android.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.board.GridContact;
import com.alviza.android.board.filters.AccountFilter;
import com.alviza.android.board.filters.GlobalFilter;
import com.alviza.android.model.IContactsFilterSelector;
import com.alviza.android.model.SortType;
import com.alviza.android.utils.Analytics;
import com.alviza.android.utils.BaseImageContact;
import com.alviza.android.utils.ContactsLoader;
import com.alviza.android.utils.ContextUtils;
import com.alviza.android.utils.LayoutUtils;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.widget.ContactsAppWidgetUtils.ContactsWidgetClickAction;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context;
	private List contacts;
	private int widgetId;
	private Set loadedPhotoIds;
	private IContactsFilterSelector filter;
	/**
	 * Holds the id of the tap action used when a contact has no override of its own.
	 */
	int defaultAction;
	private SharedPreferences prefs;

	public ContactsRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
		widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

		prefs = ContactsAppWidgetUtils.getWidgetPreferences(context, widgetId);
		String filterString = prefs.getString("com.alviza.android.contacts_filter", null);
		// With no saved filter, the widget shows all contacts.
		filter = filterString != null ? ContactsPlusBaseSettings.parseFilterSelector(filterString) : GlobalFilter.ALL_CONTACTS;
		// The default falls back to CALL's id, 0.
		defaultAction = prefs.getInt("com.alviza.android.widget_action_int", ContactsWidgetClickAction.defaultAction.getId());
	}

	@Override
	public void onCreate() {
		loadContacts();
	}

	private void loadContacts() {
		// Replaces the whole list on each load, using the filter fixed in the constructor and
		// frequently-used sort order.
		contacts = ContactsLoader.buildFromCursor(
				ContactsLoader.loadCursor(context.getContentResolver(), filter, false, SortType.FREQUENTLY_USED),
				true, false, filter.query(context.getContentResolver()), null);
		// The set of loaded photo ids is reset with each new list.
		loadedPhotoIds = new HashSet<>();
		logAnalytics();
	}

	private void logAnalytics() {
		// Reports once per day of year. For example, if the stored day is 120 and today is 121,
		// the event is sent and 121 is saved; a second load on day 121 sends nothing.
		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		int lastDay = prefs.getInt("com.alviza.android.widget.analytics_day", -1);
		if (currentDay != lastDay) {
			prefs.edit().putInt("com.alviza.android.widget.analytics_day", currentDay).commit();
			boolean hasContactsPlus = ContextUtils.isContactsPlusInstalled(context.getPackageManager());
            boolean isLockScreen = isLockscreenWidget();
			String category = hasContactsPlus?"Active widgets with Contacts+ : ":"Active widgets without Contacts+ : ";
			String action = null;
			// filter type: 1 global, 2 account, 3 group, 4 sim, 5 user defined
			switch (filter.getFilterType()) {
				case 3:
					action = "Group";
					break;
				case 5:
					action = "User defined";
					break;
				case 4:
					action = "Sim";
					break;
				// Filter type 2 is treated as an AccountFilter, so its account type goes into the
				// label.
				case 2:
					// This cast assumes filter type 2 belongs only to AccountFilter.
					action = "Account " + ((AccountFilter)filter).getAccountType();
					break;
				case 1:
					if (filter.equals(GlobalFilter.ALL_CONTACTS)) {
						action = "All";
					} else if (filter.equals(GlobalFilter.FREQUENT)) {
						action = "Most contacted";
					} else if (filter.equals(GlobalFilter.STARRED)) {
						action = "Starred";
					}
					break;
				default:
					break;
			}
			// The event value is the number of contacts loaded.
			Analytics.trackEvent("Active", isLockScreen?"Lockscreen":"Homescreen",
                    category + action, contacts.size());
		}
	}

    private boolean isLockscreenWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Host category options exist only from API 17. Earlier versions always count as home
        // screen.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ? false : isLockscreenCategory(manager);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isLockscreenCategory(AppWidgetManager manager) {
        Bundle options = manager.getAppWidgetOptions(this.widgetId);
        // The widget is on the lock screen when its host category is keyguard.
        return options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
    }

    @Override
	public void onDataSetChanged() {
		// Cleared before reloading, so only photos set for the new list are tracked.
		loadedPhotoIds.clear();
		loadContacts();
	}

	@Override
	public void onDestroy() {
		loadedPhotoIds.clear();
		// After destroy the list is null until onCreate runs again.
		contacts = null;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		GridContact contact = null;
		// A position outside the list leaves the contact null. That cell stays blank and another
		// data refresh is requested.
		if (position>=0 && position<contacts.size()) {
			contact = (GridContact) contacts.get(position);
		}

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.desktop_widget_contact);

        if (contact == null) {
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, R.id.contacts_grid);
        } else {

            remoteViews.setTextViewText(R.id.widget_contact_name, contact.name);
            // A per-contact preference overrides the widget default. For example, contact 17 with
            // no "com.alviza.android.contact_action.17" entry uses defaultAction.
            int action = prefs.getInt("com.alviza.android.contact_action." + contact.contactId, defaultAction);

            // The color resource is resolved through this widget's theme, with black as the
            // fallback.
            int textColor = ContactsAppWidgetUtils.getThemedAttribute(context, widgetId, android.R.attr.textColorPrimary, R.color.black);
            remoteViews.setTextColor(R.id.widget_contact_name, context.getResources().getColor(textColor));
            setContactPhoto(remoteViews, contact, action);

            Intent clickIntent = new Intent();
            clickIntent.putExtra("com.alviza.android.contact_id", contact.contactId);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            clickIntent.putExtra("com.alviza.android.contact_action", action);
            clickIntent.putExtra("com.alviza.android.contact_phone", prefs.getString("com.alviza.android.contact_phone." + contact.contactId, null));
            // These extras fill the pending intent template that the provider sets on the grid.
            // Only the photo layout responds to taps.
            remoteViews.setOnClickFillInIntent(R.id.widget_contact_pic_layout, clickIntent);
        }
        return remoteViews;
	}

	/**
	 * Sets the cell's picture and action badge. The placeholder is used only when both photo
	 * sources fail.
	 */
	private void setContactPhoto(RemoteViews remoteViews, GridContact contact, int action) {
		int imageViewId = R.id.widget_contact_pic;
		boolean photoSet = false;
		int imageWidth = getPhotoSize();

		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		// High-resolution contacts load the full display photo by photo id instead of the
		// contact's thumbnail directory.
		if (contact.photoType == BaseImageContact.PhotoType.HIGH_RES) {
			photoUri = ContentUris.withAppendedId(
					ContactsContract.DisplayPhoto.CONTENT_URI, contact.photoId);
		}

		Bitmap photo = LayoutUtils.decodeThumbnail(context.getContentResolver(), photoUri, imageWidth);
		if (photo != null) {
			photoSet = true;
            loadedPhotoIds.add(contact.contactId);
			remoteViews.setImageViewBitmap(imageViewId, photo);

		} else {
			LogUtils.logLevel(1, "bitmap returned null " + photoUri);
		}
        // The badge is set whether or not a photo was found.
        setActionBadge(remoteViews, ContactsWidgetClickAction.fromId(action));
		if (!photoSet) {
			// Our original method of loading the photo failed, try to obtain photo from Contacts.Data as a fallback
			LogUtils.debugMarked("couldn't get default pic, getting another");
			String [] projection = {ContactsContract.CommonDataKinds.Photo.PHOTO, ContactsContract.Data.PHOTO_ID};
			String selection = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";

            Cursor cursor = null;
			try {
                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection,
						new String[] {contact.contactId + "", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null);
                if (cursor != null && cursor.moveToFirst()) {
					// Takes the first row with a non-null blob and then stops, even if that blob
					// fails to decode.
					do {
						if (!cursor.isNull(0)) {
							byte[] data = cursor.getBlob(0);
							photo = BitmapFactory.decodeByteArray(data, 0, data.length);
							if (photo != null) {
								// The bitmap is scaled to a square of the configured widget image
								// width.
								Bitmap scaled = Bitmap.createScaledBitmap(photo, imageWidth, imageWidth, true);
								if (scaled != null) {
									photoSet = true;
									remoteViews.setImageViewBitmap(imageViewId, scaled);
                                    loadedPhotoIds.add(contact.contactId);
								} else {
									LogUtils.logLevel(1, "bitmap returned null");
								}
								// Scaling to the same size hands back the photo itself, which the row holds.
								if (scaled != photo) {
									photo.recycle();
								}
							} else {
								LogUtils.logLevel(1, "bitmap returned null");
							}
							break;
						}
					} while (cursor.moveToNext());
				}
			} finally {
                if (cursor != null) {
                    cursor.close();
                }
			}
		}

		// The themed missing-picture drawable is used when neither source produced a bitmap.
		if (!photoSet) {
			remoteViews.setImageViewResource(imageViewId, ContactsAppWidgetUtils.getThemedAttribute(context, widgetId, R.attr.missingPic, R.drawable.missing_pic));
		}
	}

    private void setActionBadge(RemoteViews remoteViews, ContactsWidgetClickAction currentAction) {
        // Passing -1 as the fallback means an action whose badge is not defined in the theme hides
        // the badge.
        int res = ContactsAppWidgetUtils.getThemedAttribute(context, widgetId, currentAction.getBadgeResourceId(), -1);

        if (res > 0) {
            remoteViews.setImageViewResource(R.id.widget_contact_action_badge, res);
            remoteViews.setViewVisibility(R.id.widget_contact_action_badge, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_contact_action_badge, View.GONE);
        }
    }

    /**
     * Returns the image width as a pixel size from dimension resources.
     */
    protected int getPhotoSize() {
		return context.getResources().getDimensionPixelSize(R.dimen.desktop_widget_image_width);
	}

	@Override
	public RemoteViews getLoadingView() {
		// The placeholder cell shows the missing picture without a badge.
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.desktop_widget_contact);
		remoteView.setImageViewResource(R.id.widget_contact_pic, ContactsAppWidgetUtils.getThemedAttribute(context, widgetId, R.attr.missingPic, R.drawable.missing_pic));
        remoteView.setViewVisibility(R.id.widget_contact_action_badge, View.GONE);
		return remoteView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, and the list is reordered on reload, so they are not stable.
		return false;
	}
}
