/*
 * Builds the list of contact filters once and caches it in a static field for every later call.
 * The list holds the default global filters, then the caller's extra filters, then an account
 * filter for each kept account followed by that account's group filters, with social accounts
 * after all others. A SIM filter is added at the end when SIM contacts exist. Group filters come
 * from the contacts provider's Groups table, queried per account and optionally with member
 * counts.
 */
package com.alviza.android.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.board.filters.AccountFilter;
import com.alviza.android.board.filters.GlobalFilter;
import com.alviza.android.board.filters.GroupFilter;
import com.alviza.android.board.filters.SIMFilter;
import com.alviza.android.utils.LogUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ContactsFilterProvider
{
	/**
	 * Number of global filters (defaults plus extras) at the head of the list, before any account
	 * entries.
	 */
	private static int filterCount = 0;
	private static List filters;

	
	/**
	 * Synchronized so that concurrent first calls build the list only once. After the first build,
	 * extraFilters passed on later calls are ignored.
	 */
	public static synchronized List getFilters(GlobalFilter[] extraFilters)
	{
		
		if (null == filters)
		{
			boolean isDebug = ContactsPlusBaseSettings.isAlvizaDebug();
			filters = new LinkedList();

			// add default contact filters
			for (GlobalFilter filter : GlobalFilter.DEFAULT_FILTERS)
			{
				filters.add(filter);
			}
			
			// add extra filters
			if (extraFilters != null)
			{
				for (GlobalFilter filter : extraFilters)
				{
					filters.add(filter);
				}
			}
			
			// Counted before accounts are appended, so it covers only the default and extra
			// filters.
			filterCount = filters.size();
			
			Account[] accounts = AccountManager.get(ContactsPlusBaseApplication.getInstance()).getAccounts();
			for (Account acct : accounts)
			{
				if (isDebug)
				{
					LogUtils.verbose("account " + acct.type + ", " + acct.name);
				}

				String type = acct.type;
				// The ignore check runs first, so types matching both lists, such as those
				// containing "twitter" or starting with "com.facebook", are left out entirely.
				if (!isIgnoredAccountType(type) && !isSocialAccountType(type))
				{
					filters.add(AccountFilter.getInstance(acct.type, acct.name));
					addGroupFilters(acct);
				}
			}
			// social accounts at the end
			for (Account acct : accounts)
			{
				String type = acct.type;
				if (!isIgnoredAccountType(type) && isSocialAccountType(type))
				{
					filters.add(AccountFilter.getInstance(acct.type, acct.name));
					addGroupFilters(acct);
				}
			}

			if (SIMFilter.hasSimContacts())
			{
				filters.add(SIMFilter.getInstance());
			}
		}
		
		return filters;
	}

	public static boolean isIgnoredAccountType(String type)
	{
		// Only com.htc types are lowercased, and the lowercased value is then used for the checks
		// below as well; all other types are matched case-sensitively.
		if (type.startsWith("com.htc"))
		{
			type = type.toLowerCase(Locale.getDefault());
			if (type.contains("stock") || type.contains("weather") || type.contains("news"))
			{
				return true;
			}
		}
		return ("com.alviza.android.sync.account".equals(type) ||
				type.contains("meetup") ||
				type.contains("dropbox") ||
				type.contains("soundcloud") ||
				type.contains("co.vine") ||
				type.contains("evernote") ||
				type.contains("twitter") ||
				type.contains("com.anydo")||
				type.equals("com.shazam.android")||
				type.startsWith("com.facebook") ||
				type.contains("sns3.facebook"));
	}
	
	public static boolean isSocialAccountType (String acctType)
	{
		return (acctType.contains("skype") ||
				acctType.contains("whatsapp") ||
				acctType.contains("facebook") ||
				acctType.contains("twitter") ||
				acctType.contains("linkedin") ||
				acctType.equals("org.telegram.messenger.account"));
	}

	private static void addGroupFilters(Account account)
	{
		boolean showCounters = ContactsPlusBaseSettings.isShowGroupCounters();
		boolean showOnlyWithNumbers = ContactsPlusBaseSettings.isShowOnlyWithNumbers();
		String[] projection;
		// With counters on, the summary URI is queried and a seventh column supplies either the
		// count of members with phone numbers or the count of all members.
		if (showCounters)
		{
			projection = new String[7];
			projection[0] = Groups._ID; // id
			projection[1] = Groups.TITLE; // title
			projection[2] = Groups.GROUP_VISIBLE;
			projection[3] = Groups.SOURCE_ID;
			projection[4] = Groups.ACCOUNT_NAME;
			projection[5] = Groups.ACCOUNT_TYPE;
			projection[6] = showOnlyWithNumbers ? Groups.SUMMARY_WITH_PHONES : Groups.SUMMARY_COUNT; // count of contacts in the group
		} else
		{
			projection = new String[] { Groups._ID, Groups.TITLE, Groups.GROUP_VISIBLE, Groups.SOURCE_ID, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE };
		}
		ContentResolver resolver = ContactsPlusBaseApplication.getInstance().getContentResolver();

		// Only non-deleted groups owned by this exact account name and type are read, ordered by
		// title.
		Cursor cur = resolver.query(showCounters ? Groups.CONTENT_SUMMARY_URI : Groups.CONTENT_URI, projection,
				Groups.DELETED + "=0 AND " + Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=?",
				new String[] { account.name, account.type },
				Groups.ACCOUNT_NAME + " ASC, " + Groups.TITLE + " ASC");
		if (null != cur)
		{
			while (cur.moveToNext())
			{
				int count;
				if (showCounters)
				{
					count = cur.getInt(6);
				} else
				{
					// -1 marks an unknown count, so the empty-group skip below never applies when
					// counters are off.
					count = -1;
				}
				
				// skip empty groups
				if(count == 0) continue;
				
				String title = cur.getString(1);
				String sourceId = cur.getString(3);

				if (TextUtils.isEmpty(title))
				{
					title = "Unnamed group";
				}
				long groupId = cur.getLong(0);
				// For example, "System Group: My Contacts" becomes "My Contacts".
				if (title.startsWith("System Group: "))
				{
					title = title.substring("System Group: ".length());
				}

				// Groups with no source id are not added as filters.
				if (sourceId != null) // with data (not just local (or on device) data)
				{
					filters.add(GroupFilter.getInstance(groupId, title, count));
				}

			}
			cur.close();
		}
	}
}
