/*
 * Defines a contacts filter as a where clause, a selection, a query, URI parameters, labels, a
 * type, a name and a drop-down style. BaseContactsFilterSelector makes toString return the name
 * and, from Ice Cream Sandwich on, appends the default directory parameter to query URIs.
 */
package com.alviza.android.model;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Directory;

/**
 * Describes one contacts filter: where clause, label, query, URI parameters, short label, type,
 * name and drop-down style.
 */
public interface IContactsFilterSelector
{
	String getWhereClause();

	String getSelection();

	Cursor query (ContentResolver contentResolver);

	void appendParameters(Uri.Builder uri);

	String getShortLabel();

	int getFilterType();

	String getName();

	int getDropDownStyle();

	abstract class BaseContactsFilterSelector implements IContactsFilterSelector
	{
		@Override
		public String toString()
		{
			return getName();
		}
	
		@Override
		@SuppressLint("InlinedApi")
		public void appendParameters (Uri.Builder uri) {
			// On older API levels the URI builder is left unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				uri.appendQueryParameter (android.provider.ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(Directory.DEFAULT));
			}
		}
	
	}
}
