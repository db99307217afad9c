package com.w38s.dialogs;

import android.app.Activity;
import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A message dialog with an OK button. With finish set, the activity closes with the dialog.
 */
public class AlertHelper {
    public static void showAlert(final Context context, String message, final boolean finish) {
        new MaterialAlertDialogBuilder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    if (finish && context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                })
                .show();
    }
}
