/*
 * Exercises LoginActivity against the test server through its form, its OTP sheet and its
 * navigation buttons. submit() fills both fields and taps the button, and fieldError() reads a
 * field's error from its TextInputLayout. The tests check that a successful sign-in saves the
 * username and token and opens StartupActivity, that length errors block sending, and that server
 * refusals and OTP replies are shown. They also check that extras pre-fill and submit the form,
 * and that an existing session with a web registration flag skips the form.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.pulsapaket.v2.R;
import com.w38s.models.Prefs;

import in.arjsna.passcodeview.PassCodeView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends ServerTest {

    /**
     * The intent is passed through so tests can supply username and password extras, which the
     * activity submits without a click.
     */
    private LoginActivity start(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void submit(LoginActivity activity, String username, String password) {
        ((TextView) activity.findViewById(R.id.username)).setText(username);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.button).performClick();
    }

    /**
     * The input sits two levels below its TextInputLayout; the method returns null when error
     * display is off, so asserts can compare against null directly.
     */
    private String fieldError(LoginActivity activity, int id) {
        TextInputLayout layout = (TextInputLayout) activity.findViewById(id).getParent().getParent();
        return layout.isErrorEnabled() ? String.valueOf(layout.getError()) : null;
    }

    @Test
    public void signInSavesSessionAndOpensStartup() {
        LoginActivity activity = start(new Intent());
        submit(activity, "budi", "rahasia123");

        waitFor(activity::isFinishing);
        assertEquals("budi", Prefs.getInstance(app).getUsername());
        assertFalse(Prefs.getInstance(app).getToken().isEmpty());
        assertEquals("com.w38s.StartupActivity", startedClass(nextStarted()));
    }

    @Test
    public void lengthRulesMarkTheFieldsAndSendNothing() {
        LoginActivity activity = start(new Intent());
        // Each row holds username, password and which field should complain: "abc" has 3
        // characters, the second username 17, "1234" 4, and the last password 33.
        String[][] refused = {{"abc", "rahasia123", "u"}, {"a234567890123456x", "rahasia123", "u"}, {"budi", "1234", "p"},
                {"budi", "123456789012345678901234567890123", "p"}};
        for (String[] attempt : refused) {
            submit(activity, attempt[0], attempt[1]);
            // Only the named field may show an error, so the other field's error must be gone
            // again by the next row.
            assertEquals(attempt[2].equals("u") ? activity.getString(R.string.error_username_length) : null, fieldError(activity, R.id.username));
            assertEquals(attempt[2].equals("p") ? activity.getString(R.string.password_length_helper) : null, fieldError(activity, R.id.password));
            // Focus moves through both fields between attempts before the next row is checked.
            activity.findViewById(R.id.username).requestFocus();
            activity.findViewById(R.id.password).requestFocus();
        }
        // Not even a loader dialog appeared and no username was stored, so no attempt reached the
        // server.
        assertNull(shownDialog());
        assertTrue(Prefs.getInstance(app).getUsername().isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() {
        LoginActivity activity = start(new Intent());
        submit(activity, "budi", "salah12345");

        // Waits past the loader for the dialog that carries the server's refusal text.
        waitFor(() -> shownDialog() != null && !(shownDialog() instanceof com.contactpicker.loader.LoaderDialog));
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("Username atau password salah"));
        assertTrue(Prefs.getInstance(app).getToken().isEmpty());
    }

    @Test
    public void otpCodeSignsIn() {
        LoginActivity activity = start(new Intent().putExtra("username", "dewi").putExtra("password", "dewi12345"));

        waitFor(() -> shownDialog() instanceof BottomSheetDialog);
        String sheet = texts(shownDialog().getWindow().getDecorView());
        // The sheet shows the phone number masked as the server sent it, placed into the string's
        // {SOURCE} placeholder.
        assertTrue(sheet, sheet.contains(activity.getString(R.string.otp_message_2).replace("{SOURCE}", "0812****7890")));

        PassCodeView code = shownDialog().findViewById(R.id.pass_code_view);
        // Picks a code that cannot match the pending one: "11111" when the server holds "00000",
        // and "00000" otherwise.
        code.setText("00000".equals(server.pendingOtp("dewi")) ? "11111" : "00000");
        waitFor(() -> activity.getString(R.string.wrong_otp_code).equals(toastText()));
        // A wrong code turns the digits red as well as showing the toast.
        assertEquals(Color.RED, code.getCurrentTextColor());

        code.setText(server.pendingOtp("dewi"));
        waitFor(activity::isFinishing);
        assertEquals("com.w38s.StartupActivity", startedClass(nextStarted()));
        assertFalse(Prefs.getInstance(app).getToken().isEmpty());
    }

    @Test
    public void otpMessagesFollowTheReply() {
        LoginActivity activity = start(new Intent().putExtra("username", "rina").putExtra("password", "rina12345"));
        waitFor(() -> shownDialog() instanceof BottomSheetDialog);
        // For this account, the server's reply selects the third OTP message with "email" as its
        // source.
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains(activity.getString(R.string.otp_message_3).replace("{SOURCE}", "email")));

        // The first sheet is kept so the wait below can tell the new sheet apart from the closed
        // one.
        BottomSheetDialog first = (BottomSheetDialog) shownDialog();
        first.findViewById(R.id.close).performClick();
        assertFalse(first.isShowing());

        activity.findViewById(R.id.button).performClick();
        waitFor(() -> shownDialog() instanceof BottomSheetDialog && shownDialog() != first);
        // A repeated sign-in gets a reply that selects the first OTP message instead.
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains(activity.getString(R.string.otp_message_1)));
    }

    @Test
    public void buttonsOpenPasswordAndRegister() {
        LoginActivity activity = start(new Intent());
        activity.findViewById(R.id.pwdButton).performClick();
        assertEquals("com.w38s.PasswordActivity", startedClass(nextStarted()));

        // A new activity is built for the second button, so the first click's navigation does not
        // interfere.
        activity = start(new Intent());
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals("com.w38s.RegisterActivity", startedClass(nextStarted()));
    }

    @Test
    public void signedInWithWebRegistrationGoesOn() {
        // A signed-in session with "web_last_reg" set makes the activity forward to
        // StartupActivity during setup and clear the flag.
        signIn("budi").preferences().edit().putString("web_last_reg", "1").apply();
        LoginActivity activity = start(new Intent());

        assertTrue(activity.isFinishing());
        assertEquals("com.w38s.StartupActivity", startedClass(nextStarted()));
        assertTrue(Prefs.getInstance(app).preferences().getString("web_last_reg", "").isEmpty());
    }
}
