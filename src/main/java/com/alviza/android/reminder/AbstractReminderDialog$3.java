package com.alviza.android.reminder;

import android.content.DialogInterface;

class AbstractReminderDialog$3 implements DialogInterface.OnDismissListener {
    final AbstractReminderDialog dialog;

    AbstractReminderDialog$3(AbstractReminderDialog reminderDialog) {
        dialog = reminderDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // close the parent activity as well
        if (dialog.getActivity() != null)
            dialog.getActivity().finish();
        // Runs whenever the snooze dialog closes, so the reminder and its activity close even
        // after a delay is chosen.
        dialog.dismiss();
    }
}
