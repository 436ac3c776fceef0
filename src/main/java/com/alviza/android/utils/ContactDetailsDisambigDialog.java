/*
 * Shows a single-choice dialog of a contact's numbers, one "label: value" row per InfoEntry in
 * entries. A tap reports the number to the optional listener, then calls or texts it through
 * ContactsActionsUtils according to type, then dismisses the dialog. The dismiss listener finishes
 * the host activity, so any close, whether by a pick, back or an outside tap, ends that activity.
 */
package com.alviza.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.List;

/**
 * Lets the user pick one of a contact's numbers. Type 1 calls the picked number, type 0 texts it,
 * any other type only reports it. The host activity is finished when the dialog closes.
 */
public class ContactDetailsDisambigDialog {
    private final Activity activity;
    /**
     * This is a raw list, so every element must be an InfoEntry; any other element makes show() or
     * the click handler throw ClassCastException.
     */
    private final List entries;
    private final int type;
    private final String title;
    private final String name;
    /**
     * The row shown as checked when the dialog opens; AlertDialog treats -1 as no checked row.
     */
    private final int checkedItem;
    private ContactsActionsUtils.OnPhoneSelectedListener listener;

    public ContactDetailsDisambigDialog(Activity activity, List entries, int type, String title, String name, int checkedItem) {
        this.activity = activity;
        this.entries = entries;
        this.type = type;
        this.title = title;
        this.name = name;
        this.checkedItem = checkedItem;
    }

    /**
     * Returns this so the listener can be chained before show().
     */
    public ContactDetailsDisambigDialog setPhoneSelectedListener(ContactsActionsUtils.OnPhoneSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public AlertDialog show() {
        String[] items = new String[entries.size()];
        for (int i = 0; i < items.length; i++) {
            InfoEntry entry = (InfoEntry) entries.get(i);
            items[i] = entry.label + ": " + entry.getValue();
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(TextUtils.isEmpty(title) ? name : title)
                .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The number is read again from entries by index, which works because the
                        // rows were built in the same order.
                        onPicked(((InfoEntry) entries.get(which)).getValue());
                        // Dismissing fires the dismiss listener below, so the activity finishes
                        // after the action has started.
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });
        dialog.show();
        return dialog;
    }

    private void onPicked(String number) {
        // The listener runs before any action, so it hears of the number even when type is neither
        // 1 nor 0 and nothing else happens.
        if (listener != null) {
            listener.onPhoneSelected(number);
        }
        if (type == 1) {
            ContactsActionsUtils.callPhoneNumber(activity, number, name);
        } else if (type == 0) {
            ContactsActionsUtils.sendMessage(activity, number, name);
        }
    }
}
