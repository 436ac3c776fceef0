package com.alviza.android.model;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;

public abstract class IContactsFilterSelector$BaseContactsFilterSelector implements IContactsFilterSelector
{
	@Override
	public String toString()
	{
		// The selector prints as its name.
		return getName();
	}
	
	@Override
	@SuppressLint("InlinedApi")
	public void appendParameters (Uri.Builder uri) {
		// On API 14 and above, the directory parameter is set to 0. Older versions get no
		// parameter at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			long cid = 0L;
			uri.appendQueryParameter (android.provider.ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(cid));
		}
	}
	
}
