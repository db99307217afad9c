/*
 * Builds, without showing, a Toast whose view is a padded TextView; the type picks the background
 * from COLORS and black or white text, and the caller calls show().
 */
package com.w38s.helpers;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.pulsapaket.v2.R;

/**
 * Short messages as a Toast whose view is coloured by the message type.
 */
public class MessageHelper {
    public static final int ERROR = 0;
    public static final int SUCCESS = 1;
    public static final int INFO = 2;
    public static final int WARNING = 3;
    /**
     * Indexed by the type constants, so this order must match them; a type outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException at the background lookup.
     */
    private static final int[] COLORS = {R.color.danger, R.color.success, R.color.info, R.color.warning};

    public static Toast makeMessage(Context context, String text, int duration, int type) {
        // 12 dp in pixels: at density 2.0 this gives 24 px on each side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        TextView view = new TextView(context);
        view.setText(text);
        // Only WARNING gets black text; every other type gets white.
        view.setTextColor(ContextCompat.getColor(context, type == WARNING ? R.color.black : R.color.white));
        view.setBackgroundColor(ContextCompat.getColor(context, COLORS[type]));
        view.setPadding(padding, padding, padding, padding);

        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(view);
        return toast;
    }
}
