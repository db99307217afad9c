/*
 * Sets up the reason dialog's own two buttons once it is shown. Cancel only closes the dialog, and
 * submit gets a ReasonSubmitListener. The fields hold the activity, both buttons and the input so
 * that listener can read the text and call the activity.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

class ReasonDialogShowListener implements DialogInterface.OnShowListener {
    final TransactionDetailsActivity activity;
    final MaterialButton cancelButton;
    final MaterialButton submitButton;
    final TextInputEditText input;
    ReasonDialogShowListener(
            TransactionDetailsActivity activity,
            MaterialButton cancelButton,
            MaterialButton submitButton,
            TextInputEditText input
    ) {
        this.activity = activity;
        this.cancelButton = cancelButton;
        this.submitButton = submitButton;
        this.input = input;
    }
    @Override
    public void onShow(DialogInterface dialog) {
        // Cancel closes the dialog and sends nothing.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The shown dialog is passed along so a valid submit can dismiss it.
        submitButton.setOnClickListener(new ReasonSubmitListener(this,dialog));
    }
}
