/*
 * Checks the reason typed into the dialog that a ReasonDialogShowListener set up. Text that is
 * missing or shorter than two characters shows an error under the field and leaves the dialog
 * open; otherwise the dialog closes and the text goes to the activity's sendTestimonial.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.pulsapaket.v2.R;

class CancelReasonSubmitListener implements View.OnClickListener {
    final DialogInterface dialog;
    final ReasonDialogShowListener listener;
    CancelReasonSubmitListener(ReasonDialogShowListener listener,DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View view) {
        if (listener.input.getText() == null || listener.input.getText().length() < 2) {
            // The cast expects the edit text to sit two levels inside a TextInputLayout; any other
            // nesting throws ClassCastException.
            TextInputLayout inputLayout = (TextInputLayout) listener.input.getParent().getParent();
            inputLayout.setError(listener.activity.getString(R.string.error_testimonial_message));
            inputLayout.setErrorEnabled(true);
        } else {
            // Valid input: dismiss first, then send.
            dialog.dismiss();
            listener.activity.sendTestimonial(listener.input.getText().toString());
        }
    }
}
