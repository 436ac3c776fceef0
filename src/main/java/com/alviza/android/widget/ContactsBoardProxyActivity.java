package com.alviza.android.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.alviza.android.utils.ContextUtils;

/**
 * The widget icon's target: opens the contacts board, or the phone's contacts when no app shows
 * the board.
 */
public class ContactsBoardProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent board = ContextUtils.getLaunchableIntent(getPackageManager(),
                new Intent(Intent.ACTION_VIEW, Uri.parse("alviza://board")));
        if (board == null || !ContextUtils.tryStartActivity(this, board, false)) {
            ContextUtils.startActivitySafely(this, new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI));
        }
        finish();
    }
}
