/*
 * Checks the dialog's reason text on submit. Text that is missing or under two characters flags
 * the enclosing TextInputLayout with an error and keeps the dialog open; longer text closes it and
 * goes to the activity's sendTestimonial.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.pulsapaket.v2.R;

class ReasonSubmitListener implements View.OnClickListener {
    final DialogInterface dialog;
    final ReasonDialogShowListener listener;
    ReasonSubmitListener(ReasonDialogShowListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View view) {
        if (listener.input.getText() == null || listener.input.getText().length() < 2) {
            // Expects the edit text two levels inside a TextInputLayout, or the cast throws.
            TextInputLayout inputLayout = (TextInputLayout) listener.input.getParent().getParent();
            inputLayout.setError(listener.activity.getString(R.string.error_testimonial_message));
            inputLayout.setErrorEnabled(true);
        } else {
            // The dialog closes before the text is sent.
            dialog.dismiss();
            listener.activity.sendTestimonial(listener.input.getText().toString());
        }
    }
}
