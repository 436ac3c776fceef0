/*
 * Shows four fixed snooze delays in a dialog fragment and passes the picked delay, in
 * milliseconds, with its shown name to an optional listener. Both listeners are set on the
 * instance after newInstance() and are plain fields that are not saved in the instance state.
 * Closing the dialog for any reason reaches the dismiss listener after the fragment's own
 * dismissal.
 */
package com.alviza.android.reminder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.alviza.android.widget.R;

/**
 * Lists the snooze delays; a pick is reported with its delay from now, and closing the dialog, by
 * a pick or not, calls the dismiss listener.
 */
public class SnoozerDialog extends DialogFragment {
    /**
     * DELAY_NAMES and DELAYS are parallel arrays: index i of one labels index i of the other, so
     * they must change together and keep the same length.
     */
    private static final int[] DELAY_NAMES = new int[] {
            R.string.snooze_15_min, R.string.snooze_1_hour, R.string.snooze_2_hours, R.string.snooze_tomorrow };
    /**
     * In milliseconds: 15 minutes is 900,000, 1 hour is 3,600,000 and 2 hours is 7,200,000;
     * "tomorrow" is a flat 24 hours, 86,400,000, from now rather than a calendar day.
     */
    private static final long[] DELAYS = new long[] { 15 * 60 * 1000L, 60 * 60 * 1000L, 2 * 60 * 60 * 1000L, 24 * 60 * 60 * 1000L };

    private OnDelaySelectedListener delaySelectedListener;
    private DialogInterface.OnDismissListener dismissListener;

    public static SnoozerDialog newInstance() {
        return new SnoozerDialog();
    }

    public void setDelaySelectedListener(OnDelaySelectedListener listener) {
        delaySelectedListener = listener;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Names are resolved when the dialog is created, so they follow the current locale; the
        // array is final so the click handler can read the label the user saw.
        final String[] names = new String[DELAY_NAMES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = getString(DELAY_NAMES[i]);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.snooze_delay)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (delaySelectedListener != null) {
                            // which is the tapped row, so it picks the matching delay and label;
                            // with no listener the pick is dropped, but the item list still closes
                            // the dialog.
                            delaySelectedListener.onDelaySelected(DELAYS[which], names[which]);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The super call comes first so the fragment finishes its own dismissal before the outside
        // listener runs.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public interface OnDelaySelectedListener {
        /**
         * @param delay milliseconds from now
         * @param delayName the delay as shown to the user
         */
        void onDelaySelected(long delay, String delayName);
    }
}
