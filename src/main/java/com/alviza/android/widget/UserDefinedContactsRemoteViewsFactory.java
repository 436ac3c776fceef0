/*
 * Supplies the RemoteViews for each cell of one widget's contact grid. The constructor reads that
 * widget's preferences for a stored filter, using all contacts when none is stored, and for the
 * default click action. onCreate and onDataSetChanged load the contacts sorted by frequent use.
 * getViewAt builds a cell with the contact's name, photo and action badge. It also attaches a
 * fill-in intent with the same extras that ContactsWidgetActionActivity reads.
 */
package com.alviza.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.board.GridContact;
import com.alviza.android.board.filters.GlobalFilter;
import com.alviza.android.board.filters.UserDefinedFilter;
import com.alviza.android.model.IContactsFilterSelector;
import com.alviza.android.model.SortType;
import com.alviza.android.utils.BaseImageContact.PhotoType;
import com.alviza.android.utils.ContactsLoader;
import com.alviza.android.utils.LayoutUtils;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.widget.ContactsAppWidgetUtils.ContactsWidgetClickAction;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class UserDefinedContactsRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	
	private Context context;
	private IContactsFilterSelector filterSelector;
	/**
	 * Ids of contacts whose picture was set during the current load; rebuilt on each reload.
	 */
	private Set<Long> loadedContactIds;
	/**
	 * Untyped list; getViewAt casts each element to GridContact.
	 */
	private List contacts;
    private int appWidgetId;
    private SharedPreferences prefs;
    /**
     * Action id used for any contact without its own stored action.
     */
    int defaultAction;

    public UserDefinedContactsRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        prefs = ContactsAppWidgetUtils.getWidgetPreferences(context, appWidgetId);
        String filterStr = prefs.getString("com.alviza.android.contacts_filter", null);

		// A stored string is parsed into a selector; no stored string means all contacts.
		filterSelector = filterStr != null ? ContactsPlusBaseSettings.parseFilterSelector(filterStr) : GlobalFilter.ALL_CONTACTS;
        // a user-defined filter gets a fixed set of contact ids
		if (filterSelector instanceof UserDefinedFilter) {
			List<Long> testIds = new LinkedList<Long>();
			testIds.add(1457l);
			testIds.add(1484l);
			testIds.add(1371l);
			((UserDefinedFilter)filterSelector).setSelectedIds(testIds);
		}

        // The configure screen stores the action's id as an int.
        defaultAction = prefs.getInt("com.alviza.android.widget_action_int",
                ContactsWidgetClickAction.defaultAction.getId());
	}

	@Override
	public void onCreate() {
		loadContacts();
	}
	
	private void loadContacts() {
		Cursor cursor = ContactsLoader.loadCursor(context.getContentResolver(), filterSelector, false, SortType.FREQUENTLY_USED);
		// The frequency-sorted cursor and the filter's own query result are both passed to
		// buildFromCursor.
		contacts = ContactsLoader.buildFromCursor(cursor, true, false, filterSelector.query(context.getContentResolver()), null);
        // This set must exist before getViewAt runs, because bindContact adds to it.
        loadedContactIds = new HashSet<Long>();
	}

	@Override
	public void onDataSetChanged() {
		// Runs after notifyAppWidgetViewDataChanged, for example when ContactsWidgetActionActivity
		// stores a new phone number or action for a contact.
		loadedContactIds.clear();
		loadContacts();
	}

	@Override
	public void onDestroy() {
		loadedContactIds = null;
		contacts = null;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
        final GridContact gridContact = (GridContact) contacts.get(position);

		// A per-contact action overrides the default; ContactsWidgetActionActivity writes the
		// PROFILE id here when a contact has no numbers.
		int action = prefs.getInt("com.alviza.android.contact_action." + gridContact.contactId, defaultAction);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.desktop_widget_contact);
        rv.setTextViewText(R.id.widget_contact_name, gridContact.name);
        int textColor = ContactsAppWidgetUtils.getThemedAttribute(context, appWidgetId, android.R.attr.textColorPrimary, R.color.black);
        // The value from getThemedAttribute is used as a color resource id, with R.color.black
        // given as its fallback.
        rv.setTextColor(R.id.widget_contact_name, context.getResources().getColor(textColor));
        bindContact(rv, gridContact, action);

        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("com.alviza.android.contact_id", gridContact.contactId);
        fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        fillInIntent.putExtra("com.alviza.android.contact_action", action);
        // Only the picture layout reacts to taps; the fill-in extras are merged into the intent
        // template set on the widget's grid.
        rv.setOnClickFillInIntent(R.id.widget_contact_pic_layout, fillInIntent);

        return rv;
	}

	private void bindContact(RemoteViews rv, GridContact gridContact, int action) {
		boolean bitmapSet = false;
		int width = getPictureWidth();

		// attempt to get the thumbnail image
		Uri displayUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, gridContact.contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		// High-res photos are read from the display-photo URI by photo id; otherwise the contact's
		// photo directory is read.
		if (gridContact.photoType == PhotoType.HIGH_RES) {
			displayUri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, gridContact.photoId);
		}
		Bitmap contactBitmap = LayoutUtils.decodeThumbnail(context.getContentResolver(), displayUri , width);
		if (contactBitmap != null) {
			bitmapSet = true;
			loadedContactIds.add(gridContact.contactId);
            rv.setImageViewBitmap(R.id.widget_contact_pic, contactBitmap);
		} else {
			LogUtils.logLevel(1, "bitmap returned null " + displayUri);
		}

        // The stored value is the action's id; unknown ids give the default action.
        setActionBadge(rv, ContactsWidgetClickAction.fromId(action));

		// As a fallback, scans the contact's photo data rows for the first non-null blob, decodes
		// it and scales it to a width-by-width square.
		if (!bitmapSet) {
			LogUtils.debugMarked("couldn't get default pic, getting another");
			String selection = Photo.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
			String[] selectionArgs = new String[] { gridContact.contactId + "", Photo.CONTENT_ITEM_TYPE };
			String[] projection = new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO, ContactsContract.CommonDataKinds.Photo.PHOTO_ID };
			Cursor photoCursor = null;
			try {
				photoCursor = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, selectionArgs, null);
				if (photoCursor != null && photoCursor.moveToFirst()) {
					do{
						if (!photoCursor.isNull(0)){
							byte[] data = photoCursor.getBlob(0);
							final Bitmap largePic = BitmapFactory.decodeByteArray(data, 0, data.length);
							if (largePic != null){
								Bitmap bitmap = Bitmap.createScaledBitmap(largePic, width, width, true);
								if (bitmap != null){
									rv.setImageViewBitmap(R.id.widget_contact_pic, bitmap);
									loadedContactIds.add(gridContact.contactId);
								} else {
									LogUtils.logLevel(1, "bitmap returned null");
								}
								// Scaling to the same size hands back largePic itself, which the row holds.
								if (bitmap != largePic) {
									largePic.recycle();
								}
								// The first non-null blob ends the scan, whether or not it
								// decoded.
								break;
							} else {
								LogUtils.logLevel(1, "bitmap returned null");
								break;
							}
						}
					} while (photoCursor.moveToNext());
				}
			} finally {
				if (photoCursor != null) {
                    photoCursor.close();
                }
			}
		}
	}

	private void setActionBadge(RemoteViews rv, ContactsWidgetClickAction clickAction) {
		int badgeRes = -1;
		switch (clickAction) {
			case CALL:
				badgeRes = ContactsAppWidgetUtils.getThemedAttribute(context, appWidgetId, R.attr.widgetPhoneBadge, -1);
				break;
			case TEXT:
				badgeRes = ContactsAppWidgetUtils.getThemedAttribute(context, appWidgetId, R.attr.widgetSmsBadge, -1);
				break;
			case PROFILE:
				badgeRes = ContactsAppWidgetUtils.getThemedAttribute(context, appWidgetId, R.attr.widgetContactBadge, -1);
				break;
			default:
				break;
		}
		// badgeRes stays -1 for any action other than CALL, TEXT or PROFILE, and -1 is also the
		// fallback passed to each themed lookup; in those cases the badge view is hidden.
		if (badgeRes > 0) {
			rv.setImageViewResource(R.id.widget_contact_action_badge, badgeRes);
			rv.setViewVisibility(R.id.widget_contact_action_badge, View.VISIBLE);
		} else {
			rv.setViewVisibility(R.id.widget_contact_action_badge, View.GONE);
		}
	}

	protected int getPictureWidth() {
		return context.getResources().getDimensionPixelSize(R.dimen.desktop_widget_image_width);
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null makes the platform show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, and hasStableIds reports false, so ids are not kept
		// across reloads.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
}
