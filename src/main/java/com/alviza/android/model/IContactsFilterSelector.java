package com.alviza.android.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Describes one contacts query: table, selection, sort order, URI parameters, label and directory.
 */
public interface IContactsFilterSelector
{
	String getTableName();

	String getSelection();

	Cursor query (ContentResolver contentResolver);

	void appendParameters(Uri.Builder uri);

	String getSortOrder();

	int getLabelResId();

	String getName();

	int getDirectoryId();
}
