/*
 * Handles the print button. It closes the dialog and sets the activity's price from the price
 * field or the transaction. It trims the header and footer, saves the non-empty ones to
 * preferences, and starts a PrintThread with them when a Bluetooth socket is open, so the socket
 * writes stay off the UI thread.
 */
package com.w38s;

import android.content.SharedPreferences;
import android.view.View;

class PrintClickListener implements View.OnClickListener {
    final PrinterDialogShowListener dialogListener;

    PrintClickListener(PrinterDialogShowListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(View view) {
        // The dialog closes first, even when there is no socket and nothing will print.
        dialogListener.dialog.dismiss();

        // An empty price field falls back to the transaction's own price string.
        if (dialogListener.priceInput.getText() == null || dialogListener.priceInput.getText().toString().isEmpty()) {
            dialogListener.activity.price = dialogListener.activity.transaction.getPriceStr();
        } else {
            dialogListener.activity.price = dialogListener.priceInput.getText().toString();
        }

        // Both start empty, so an empty field reaches PrintThread as "", which it skips for the
        // footer.
        String header = "", footer = "";
        if (dialogListener.headerInput.getText() != null && !dialogListener.headerInput.getText().toString().isEmpty()) {
            // The header is capped at 32 characters, e.g. a 40-character entry keeps its first 32.
            if (dialogListener.headerInput.getText().length() > 32) {
                header = dialogListener.headerInput.getText().toString().substring(0,32);
            } else {
                header = dialogListener.headerInput.getText().toString();
            }

            SharedPreferences.Editor preferenceEditor;

            // An empty header field skips this whole block, so a saved print_header is left as it
            // was, not cleared.
            if (!header.isEmpty()) {
                preferenceEditor = dialogListener.activity.prefs.preferences().edit().putString("print_header",header);
            } else {
                preferenceEditor = dialogListener.activity.prefs.preferences().edit().remove("print_header");
            }

            // apply commits the edit in the background without blocking the click.
            preferenceEditor.apply();
        }

        if (dialogListener.footerInput.getText() != null && !dialogListener.footerInput.getText().toString().isEmpty()) {
            // The footer is capped at 160 characters, e.g. 200 typed keeps the first 160.
            if (dialogListener.footerInput.getText().length() > 160) {
                footer = dialogListener.footerInput.getText().toString().substring(0,160);
            } else {
                footer = dialogListener.footerInput.getText().toString();
            }
            SharedPreferences.Editor preferenceEditor;

            if (!footer.isEmpty()) {
                preferenceEditor = dialogListener.activity.prefs.preferences().edit().putString("print_footer",footer);
            } else {
                preferenceEditor = dialogListener.activity.prefs.preferences().edit().remove("print_footer");
            }

            preferenceEditor.apply();
        }

        // Without a socket the header and footer are still saved but nothing is printed.
        if (dialogListener.activity.socket != null) {
            new PrintThread(this,header,footer).start();
        }
    }
}
