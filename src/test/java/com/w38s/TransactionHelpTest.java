/*
 * Covers the help options, complaint forms and testimonials opened from
 * TransactionDetailsActivity. A help button opens a dialog of options, and an option opens a
 * bottom-sheet form. The form's text goes to the stub server as a feedback message naming the
 * transaction and the chosen help item. A new form is refused within about two minutes of the last
 * feedback time kept in prefs. A testimonial is sent once it has two characters, and it can be
 * edited while under two days old.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.TextView;

import com.contactpicker.loader.LoaderDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.pulsapaket.v2.R;
import com.w38s.models.Transaction;

import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class TransactionHelpTest extends ServerTest {

    private Dialog shown() {
        // Idles 100 ms first so a dialog opened by the last click is showing. Returns null when
        // none is.
        idle(100);
        return shownDialog();
    }

    /**
     * Clicks a help button, then an item in the dialog it opens, and returns whichever dialog
     * shows next, or null.
     */
    private Dialog help(TransactionDetailsActivity activity, int button, int item) {
        activity.findViewById(button).performClick();
        shown().findViewById(item).performClick();
        return shown();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /**
     * Searches the children depth-first before the view itself, returning the first CalendarView
     * found or null.
     */
    private static CalendarView calendar(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CalendarView found = calendar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof CalendarView ? (CalendarView) view : null;
    }

    private Dialog testimonial(TransactionDetailsActivity activity) {
        activity.findViewById(R.id.testimonial).performClick();
        return shown();
    }

    /**
     * Moves the server's stored testimonial for 1004 back in time by setting its private time
     * field through reflection.
     */
    private void testimonialAge(long millis) {
        Object transaction = ((Map<?, ?>) ReflectionHelpers.getField(server, "transactions")).get(1004);
        ReflectionHelpers.setField(ReflectionHelpers.getField(transaction, "testimonial"), "time", System.currentTimeMillis() - millis);
    }

    @Test
    public void complaintFormSendsTheTransferDetails() {
        TransactionDetailsActivity activity = openTransaction(1012).get();
        activity.findViewById(R.id.help).performClick();
        // For this failed transaction the help3 option is disabled.
        assertFalse(shown().findViewById(R.id.help3).isEnabled());
        shownDialog().findViewById(R.id.help1).performClick();
        Dialog form = shown();
        assertTrue(form instanceof BottomSheetDialog);
        assertEquals(activity.getString(R.string.transaction_help1), ((TextView) form.findViewById(R.id.message)).getText().toString());

        type(form, R.id.bankName, "BANK BCA");
        type(form, R.id.accountName, "Budi Santoso");
        type(form, R.id.accountNumber, "1234567890");
        type(form, R.id.amount, "26500");
        // Focusing the date field opens a picker whose latest date is the current moment, checked
        // to within the last minute.
        form.findViewById(R.id.date).requestFocus();
        Dialog picker = shown();
        CalendarView calendar = calendar(picker.getWindow().getDecorView());
        assertTrue(calendar.getMaxDate() <= System.currentTimeMillis() && calendar.getMaxDate() > System.currentTimeMillis() - 60_000);
        // The calendar's change listener sits in a private field of its delegate. Calling it
        // directly stands in for a tap on a day. Months count from zero, so month 2 is sent as 03
        // in the day-month-year date.
        CalendarView.OnDateChangeListener pick = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        pick.onSelectedDayChange(calendar, 2026, 2, 5);
        assertFalse(picker.isShowing());

        form.findViewById(R.id.button).performClick();
        waitFrames(() -> "Terima kasih, keluhan Anda sudah kami terima".equals(toastText()));
        assertFalse(form.isShowing());
        // The message joins the transaction id, the chosen help text and one labeled line per form
        // field.
        assertEquals("Komplain Transaksi ID: 1012 > " + activity.getString(R.string.transaction_help1)
                + "\nBANK: BANK BCA\nNAMA: Budi Santoso\nNO. REK: 1234567890\nJUMLAH: 26500\nTANGGAL: 05-03-2026", server.feedbacks.get(0).get("message"));
    }

    @Test
    public void successfulTransactionHelpAndTheTwoMinuteLimit() {
        TransactionDetailsActivity activity = openTransaction(1001).get();
        help(activity, R.id.help2, R.id.help3);
        waitFrames(() -> server.feedbacks.size() == 1);
        assertEquals("Komplain Transaksi ID: 1001 > " + activity.getString(R.string.transaction_help3), server.feedbacks.get(0).get("message"));
        waitFrames(() -> "Terima kasih, keluhan Anda sudah kami terima".equals(toastText()));

        // Right after a feedback, and again 110 s after the saved time, the form is refused with a
        // notice toast. At 130 s it opens. The time is saved in seconds, hence the division by
        // 1000.
        for (long ago : new long[]{0, 110, 130}) {
            if (ago > 0) {
                activity.prefs.setLastFeedbackTime(System.currentTimeMillis() / 1000 - ago);
            }
            Dialog form = help(activity, R.id.help2, R.id.help2);
            if (ago < 120) {
                assertNull(form);
                assertEquals(activity.getString(R.string.send_feedback_notice), toastText());
            } else {
                assertEquals(activity.getString(R.string.transaction_help2), ((TextView) form.findViewById(R.id.message)).getText().toString());
                form.dismiss();
            }
        }

        // help4 hands off to ContactUsActivity with the whole transaction as a serializable extra.
        help(activity, R.id.help2, R.id.help4);
        Intent contact = nextStarted();
        assertEquals("com.w38s.ContactUsActivity", startedClass(contact));
        assertEquals(1001, ((Transaction) contact.getSerializableExtra("transaction")).getId());
    }

    @Test
    public void newTestimonialNeedsTwoCharacters() {
        Dialog form = testimonial(openTransaction(1001).get());
        // A single character is refused with an error on the enclosing TextInputLayout, two levels
        // up from the field, and the form stays open.
        type(form, R.id.message, "a");
        form.findViewById(R.id.send).performClick();
        TextInputLayout field = (TextInputLayout) form.findViewById(R.id.message).getParent().getParent();
        assertEquals(form.getContext().getString(R.string.error_testimonial_message), String.valueOf(field.getError()));
        assertEquals(form, shownDialog());

        type(form, R.id.message, "Cepat sekali");
        form.findViewById(R.id.send).performClick();
        // A saved testimonial restarts the details screen. Reopening it shows the author, number
        // and text.
        waitFrames(() -> "Testimoni berhasil disimpan".equals(toastText()));
        assertEquals("com.w38s.TransactionDetailsActivity", startedClass(nextStarted()));

        String shown = texts(testimonial(openTransaction(1001).get()).getWindow().getDecorView());
        assertTrue(shown, shown.contains("Budi Santoso\n081234561234\n") && shown.contains("Cepat sekali\n"));
    }

    @Test
    public void testimonialIsEditableForTwoDays() {
        TransactionDetailsActivity activity = openTransaction(1004).get();
        Dialog view = testimonial(activity);
        String shown = texts(view.getWindow().getDecorView());
        // The view shows name, number, a time made of a two-digit day, three-letter month, year
        // and hours:minutes, then the message.
        assertTrue(shown, shown.matches("(?s).*\nBudi Santoso\n081234561234\n\\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d\nToken langsung masuk, mantap!\n.*"));
        view.findViewById(R.id.edit).performClick();
        Dialog form = shown();
        assertEquals("Token langsung masuk, mantap!", ((TextView) form.findViewById(R.id.message)).getText().toString());
        // Sending the text unchanged closes the form and leaves no dialog showing.
        form.findViewById(R.id.send).performClick();
        assertNull(shownDialog());

        testimonial(activity).findViewById(R.id.edit).performClick();
        form = shown();
        // Changed text shows the loader while saving, then the screen restarts and shows the new
        // text.
        type(form, R.id.message, "Token masuk dalam semenit");
        form.findViewById(R.id.send).performClick();
        assertTrue(shownDialog() instanceof LoaderDialog);
        waitFrames(activity::isFinishing);
        assertTrue(texts(testimonial(openTransaction(1004).get()).getWindow().getDecorView()).contains("Token masuk dalam semenit\n"));

        // At 47 h 59 min the edit button still shows, and at 48 h 1 min it is gone, so the edit
        // limit lies between the two.
        testimonialAge(47 * 3_600_000L + 3_540_000L);
        assertEquals(View.VISIBLE, testimonial(openTransaction(1004).get()).findViewById(R.id.edit).getVisibility());
        testimonialAge(48 * 3_600_000L + 60_000L);
        assertEquals(View.GONE, testimonial(openTransaction(1004).get()).findViewById(R.id.edit).getVisibility());
    }
}
