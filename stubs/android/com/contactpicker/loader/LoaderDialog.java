/*
 * Stand-in for the loader dialog library, which no registry serves: a modal dialog with a spinner
 * and a title, built by a Builder. Only the members the app calls are here.
 */
package com.contactpicker.loader;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoaderDialog extends Dialog {
    private LoaderDialog(Context context, String title, boolean cancelable) {
        super(context);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(title);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
        setCancelable(cancelable);
    }

    public static class Builder {
        private final Context context;
        private String title = "";
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoaderDialog build() {
            return new LoaderDialog(context, title, cancelable);
        }
    }
}
