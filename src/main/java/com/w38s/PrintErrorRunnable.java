/*
 * Runs on the UI thread after a receipt write fails. It disconnects, releases and resets the
 * activity's printer, then shows the exception's message as a short error toast through
 * MessageHelper.
 */
package com.w38s;

import android.widget.Toast;

import com.w38s.helpers.MessageHelper;

import java.io.IOException;

class PrintErrorRunnable implements Runnable {
    final PrintThread thread;
    final IOException exception;
    PrintErrorRunnable(PrintThread thread, IOException exception) {
        this.thread = thread;
        this.exception = exception;
    }
    @Override
    public void run() {
        // The activity is reached through the chain thread → click listener → dialog listener.
        TransactionDetailsActivity activity = thread.clickListener.dialogListener.activity;
        activity.printer.disconnect();
        activity.printer.release();
        activity.printer.reset();
        MessageHelper.makeMessage(
                activity.context,
                exception.getMessage(),
                Toast.LENGTH_SHORT,
                MessageHelper.ERROR
        ).show();
    }
}
