package com.alviza.android.reminder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Window;

import com.alviza.android.widget.R;
import com.alviza.android.utils.BaseThemeUtils;

/**
 * Sets the title-bar icon from the theme's android:icon, falling back to alviza_icon_actionbar.
 * It depends on FEATURE_LEFT_ICON having been requested in onCreateDialog.
 */
class AbstractReminderDialog$1 implements DialogInterface.OnShowListener {
    final AbstractReminderDialog dialog;

    AbstractReminderDialog$1(AbstractReminderDialog reminderDialog) {
        dialog = reminderDialog;
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        // fill title bar with header image
        Dialog alertDialog = this.dialog.getDialog();
        // getDialog returns null once the fragment has no dialog.
        if (alertDialog != null)
        {
            int fillHeaderWithThisImage = BaseThemeUtils.getThemeAttribute(this.dialog.getActivity(), android.R.attr.icon, R.drawable.alviza_icon_actionbar);
            // Set the image on the dialog's left title bar
            alertDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, fillHeaderWithThisImage);
        }
    }
}
