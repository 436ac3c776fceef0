/*
 * Filters contacts by one account, identified by account type and account name, and labels the
 * filter with the readable name of that account's authenticator. Instances are shared through a
 * static map keyed by type and name. Authenticator labels come from a static cache that is
 * reloaded whole whenever a requested type is missing from it. Filtering works by adding the
 * account name and type as query parameters, not through a where clause or a custom query.
 */
package com.alviza.android.board.filters;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.widget.R;
import com.alviza.android.model.IContactsFilterSelector.BaseContactsFilterSelector;

import java.util.HashMap;

public class AccountFilter extends BaseContactsFilterSelector {
    private static HashMap labelCache = null;
    private static HashMap instances = new HashMap();

    private String accountType;
    private String label;
    private String accountName;

    /**
     * Replaces the cache with a label for every authenticator type; when the owning package or its
     * string cannot be found, the label stays "Unknown".
     */
    private static void loadLabels() {
        labelCache = new HashMap();
        PackageManager pkgmgr = ContactsPlusBaseApplication.getInstance().getPackageManager();
        String label;
        for (AuthenticatorDescription acct: AccountManager.get(ContactsPlusBaseApplication.getInstance()).getAuthenticatorTypes()) {
            label = "Unknown";
            try {
                label = pkgmgr.getResourcesForApplication(acct.packageName).getString(acct.labelId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            labelCache.put(acct.type, label);
        }
    }

    private AccountFilter(String type, String name) {
        synchronized (AccountFilter.class) {
            if (labelCache == null || !labelCache.containsKey(type)) {
                loadLabels();
            }
        }
        accountType = type;
        accountName = name;
        // A type with no authenticator even after the reload gets a null label here.
        label = (String) labelCache.get(type);
    }

    public static AccountFilter getInstance(String type, String name) {
        // The key joins type and name with "::", so a second call with the same pair returns the
        // first instance.
        AccountFilter filter = (AccountFilter) instances.get(type + "::" + name);
        if (filter == null) {
            filter = new AccountFilter(type, name);
            instances.put(type + "::" + name, filter);
        }
        return filter;
    }

    @Override
    public int getFilterType() {
        return 2;
    }

    @Override
    public String getSelection() {
        // Gives the cached label, a colon and the account name, e.g. "Mail: personal".
        return label + ": " + accountName;
    }

    @Override
    public String getName() {
        // The leading 2 matches getFilterType, as in the other filter classes.
        return "2::" + accountType + "::" + accountName;
    }

    @Override
    public int getDropDownStyle() {
        return R.style.Alviza_Board_Spinner_DropDown_Account;
    }

    @Override
    public String getShortLabel() {
        return getSelection();
    }

    public String getAccountType() {
        return accountType;
    }

    @Override
    public Cursor query(ContentResolver contentResolver) {
        return null;
    }

    @Override
    public String getWhereClause() {
        return null;
    }

    @Override
    public void appendParameters(Uri.Builder parametersUri) {
        // Both values travel as URI query parameters on the caller's builder; query and
        // getWhereClause return null for this filter.
        parametersUri.appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName);
        parametersUri.appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType);
    }
}
