/*
 * Exercises TransactionDetailsActivity for budi against the stub server's transactions, each
 * opened by id through openTransaction. The tests cover how each kind of transaction lays out its
 * fields and receipt, and when the screen closes instead of showing. They also cover copying and
 * confirming a bank transfer, a captcha confirm that locks the button for about thirty seconds
 * after a wrong code, and a background poll that restarts the screen after a change elsewhere.
 * Helpers read and click the options menu, check that the screen restarted with the same id, and
 * answer the captcha with the code the server issued.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.contactpicker.loader.LoaderDialog;
import com.pulsapaket.v2.R;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class TransactionDetailsActivityTest extends ServerTest {

    /**
     * Collects every menu title, each followed by ';'. When click is a nonzero string id, it also
     * performs the item whose title matches. Passing 0 only reads the titles, since resource ids
     * are never 0.
     */
    private static String menu(TransactionDetailsActivity activity, int click) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < activity.menu.size(); i++) {
            titles.append(activity.menu.getItem(i).getTitle()).append(';');
            if (click != 0 && activity.getString(click).equals(activity.menu.getItem(i).getTitle().toString())) {
                ((MenuBuilder) activity.menu).performItemAction(activity.menu.getItem(i), 0);
            }
        }
        return titles.toString();
    }

    private void assertRestarted(TransactionDetailsActivity activity) {
        // A restart means this activity finishes and TransactionDetailsActivity starts again with
        // the same id extra. waitFrames is used because the paused choreographer only moves as the
        // clock does.
        waitFrames(activity::isFinishing);
        Intent next = nextStarted();
        assertEquals("com.w38s.TransactionDetailsActivity", startedClass(next));
        assertEquals(activity.getIntent().getIntExtra("id", 0), next.getIntExtra("id", 0));
    }

    private String text(TransactionDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Confirms through the server's captcha with the code given, or the right one when null. */
    private void confirmWithCaptcha(TransactionDetailsActivity activity, String code) {
        // The server's private captchas map is read by reflection. Keys seen before the click let
        // the loop below find the one new captcha, and its first value is taken as the right code.
        Map<String, String[]> captchas = ReflectionHelpers.getField(server, "captchas");
        Set<String> earlier = new HashSet<>(captchas.keySet());
        activity.findViewById(R.id.confirm_button).performClick();
        // The instanceof and field checks skip any other dialog on top until the one holding the
        // code field shows.
        waitFrames(() -> shownDialog() instanceof AlertDialog && shownDialog().findViewById(R.id.code) != null);
        assertNotNull(((ImageView) shownDialog().findViewById(R.id.image)).getDrawable());
        for (Map.Entry<String, String[]> captcha : captchas.entrySet()) {
            if (code == null && !earlier.contains(captcha.getKey())) {
                code = captcha.getValue()[0];
            }
        }
        ((TextView) shownDialog().findViewById(R.id.code)).setText(code);
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets 100 ms pass on the main looper after submitting, before the caller asserts.
        idle(100);
    }

    @Test
    public void showsASuccessfulTransaction() {
        TransactionDetailsActivity activity = openTransaction(1001).get();

        String screen = screen(activity);
        // Screen texts are joined one per line, so each label is followed directly by its value.
        assertTrue(screen, screen.contains("Telkomsel 10.000\nPulsa / Telkomsel\n"));
        assertTrue(screen, screen.contains("Produk\nPulsa Telkomsel 10.000\nNomor HP\n081234561234\nHarga\nRp 11.500\nPembayaran\nBank BCA\nStatus\nSukses\n"));
        assertTrue(screen, screen.contains("Serial Number (SN)\n0041002299887766\n"));
        assertEquals(activity.getString(R.string.share) + ";" + activity.getString(R.string.print) + ";", menu(activity, 0));
        assertNull(activity.handler);
    }

    @Test
    public void showsEachShapeWithItsReceipt() {
        TransactionDetailsActivity token = openTransaction(1004).get();
        String screen = screen(token);
        assertTrue(screen, screen.contains("Produk\nToken PLN 50.000\nNo. Meter / ID Pelanggan\n14234567890\n"));
        // Token PLN receipts get their own title, and the SN line joins label and value, here
        // "Token" and the token digits.
        assertEquals("STRUK PEMBELIAN TOKEN PLN", token.receipt.getTitle());
        assertEquals("Token 1234-5678-9012-3456-7890", token.receipt.getSnLabel() + " " + token.receipt.getSnValue());

        TransactionDetailsActivity failed = openTransaction(1012).get();
        screen = screen(failed);
        assertTrue(screen, screen.contains("Status\nGagal\n") && screen.contains("Keterangan\nNomor tujuan tidak valid\n"));
        assertFalse(screen, screen.contains("Serial Number"));
        // A failed transaction's receipt keeps the generic header, and row 3 of its body still
        // holds the {HARGA} placeholder as its value.
        assertEquals(failed.getString(R.string.print_header), failed.receipt.getTitle());
        assertEquals("{HARGA}", failed.receipt.getBody().get(3)[1]);

        TransactionDetailsActivity shipped = openTransaction(1002).get();
        screen = screen(shipped);
        assertTrue(screen, screen.contains("Dikirim Dari\nKota Bandung - Jawa Barat\n") && screen.contains("Nomor Resi\nJNE0123456789\nStatus Pengiriman\nON PROCESS\n"));
        assertTrue(screen, screen.contains("Alamat\nJl. Melati No. 7, Kebayoran Baru Jakarta Selatan - DKI Jakarta 12160\n"));
        // Shipped goods have no serial number, so both SN parts are empty. The address is row 5 of
        // the receipt body.
        assertEquals("", shipped.receipt.getSnLabel() + shipped.receipt.getSnValue());
        String[] address = shipped.receipt.getBody().get(5);
        assertEquals(shipped.getString(R.string.address) + ": Jl. Melati No. 7, Kebayoran Baru Jakarta Selatan - DKI Jakarta 12160", address[0] + ": " + address[1]);
        // viewStatus opens a dialog whose WebView loads the shipping-status page built from the id
        // and the tracking number.
        shipped.findViewById(R.id.viewStatus).performClick();
        WebView page = shownDialog().findViewById(R.id.webView);
        assertEquals(shipped.prefs.webUrl("status-pengiriman/trx/1002/JNE0123456789"), shadowOf(page).getLastLoadedUrl());

        TransactionDetailsActivity game = openTransaction(1003).get();
        screen = screen(game);
        assertTrue(screen, screen.contains("User ID\n12345678\nServer\n2001\nNickname\nBudiGaming\n"));
        // Game top-ups show user ID, server and nickname, while the details section stays hidden.
        assertEquals(View.GONE, game.findViewById(R.id.details).getVisibility());
    }

    @Test
    public void closesWhenThereIsNothingToShow() {
        // With no id extra the activity finishes at once with the local not-found toast.
        // Transaction 1013 instead shows the server's own not-found message.
        TransactionDetailsActivity activity = Robolectric.buildActivity(TransactionDetailsActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.transaction_not_found), toastText());

        assertTrue(openTransaction(1013).get().isFinishing());
        assertEquals("Transaksi tidak ditemukan", toastText());

        // Transaction 1011 gives the generic error text. Transaction 1010 closes and stores that
        // transaction's web page as the redirect URL.
        activity = openTransaction(1011).get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.error), toastText());

        activity = openTransaction(1010).get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.prefs.webUrl("akun/riwayat-transaksi/view/1010"), activity.prefs.redirectUrl());

        // Replacing the token makes the server refuse, and the toast carries its session-ended
        // message.
        activity.prefs.saveToken("ended");
        assertTrue(openTransaction(1001).get().isFinishing());
        assertEquals("Sesi berakhir, silakan masuk kembali", toastText());
    }

    @Test
    public void transferCardCopiesAndDirectBankConfirmsAtOnce() {
        TransactionDetailsActivity activity = openTransaction(1007).get();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);

        // Tapping the account number or the amount copies it to the clipboard, each with its own
        // toast. The amount is copied formatted, e.g. "Rp 51.500".
        activity.findViewById(R.id.account).performClick();
        assertEquals("8610123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.account_number_copied), toastText());
        activity.findViewById(R.id.paymentAmount).performClick();
        assertEquals("Rp 51.500", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.transfer_amount_copied), toastText());
        assertEquals("PT Contoh Pembayaran Digital", text(activity, R.id.accountName));
        // {DATE} in the help text is replaced by the transaction's expiry time as the server holds
        // it.
        assertEquals(activity.getString(R.string.transfer_help).replace("{DATE}", (String) server.transaction(1007).get("expired_time")),
                text(activity, R.id.transfer_help));
        // Once the payment logo shows, the payment name text is hidden.
        waitFrames(() -> activity.findViewById(R.id.paymentLogo).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.paymentName).getVisibility());

        // This bank needs no captcha: one click moves the server status to processing and restarts
        // the screen.
        activity.findViewById(R.id.confirm_button).performClick();
        assertRestarted(activity);
        assertEquals("Sedang diproses", server.status(1007));
    }

    @Test
    public void captchaBankRefusesShortCodesAndLocksAfterAWrongOne() {
        TransactionDetailsActivity activity = openTransaction(1008).get();
        TextView confirm = activity.findViewById(R.id.confirm_button);
        String label = activity.getString(R.string.payment_confirm);

        // A two-letter code is refused locally with a toast and no dialog left. The button stays
        // enabled, so no lock starts.
        confirmWithCaptcha(activity, "AB");
        assertEquals(activity.getString(R.string.incorrect_security_code), toastText());
        assertNull(shownDialog());
        assertTrue(confirm.isEnabled());

        // A wrong five-character code leaves the payment waiting and locks the button with a
        // countdown in its label. Either 29 or 30 is accepted, depending on whether the first
        // second has ticked.
        confirmWithCaptcha(activity, "00000");
        waitFrames(() -> activity.getString(R.string.confirm_payment_result).equals(toastText()));
        assertEquals("Menunggu Pembayaran", server.status(1008));
        idle(100);
        assertTrue(confirm.getText().toString(), confirm.getText().toString().matches(label + " \\((29|30)\\)"));
        // At 29,000 ms (100 + 28,900) the button is still locked. 1,100 ms later, past 30 s, it is
        // enabled and the countdown is gone.
        idle(28_900);
        assertFalse(confirm.isEnabled());
        idle(1_100);
        assertTrue(confirm.isEnabled());
        assertEquals(label, confirm.getText().toString());

        // A new screen for the same transaction also opens locked, so the lock outlives the
        // activity. The 28 to 30 range allows for the clock openTransaction moves while opening.
        TransactionDetailsActivity restarted = openTransaction(1008).get();
        TextView lock = restarted.findViewById(R.id.confirm_button);
        assertFalse(lock.isEnabled());
        assertTrue(lock.getText().toString(), lock.getText().toString().matches(label + " \\((2[89]|30)\\)"));
        idle(30_500);
        assertTrue(lock.isEnabled());

        // With the right code taken from the server, the payment goes to processing and the screen
        // restarts.
        confirmWithCaptcha(restarted, null);
        assertRestarted(restarted);
        assertEquals("Sedang diproses", server.status(1008));
    }

    @Test
    public void pollingStopsWhilePausedAndACancelElsewhereRestartsTheScreen() {
        ActivityController<TransactionDetailsActivity> polling = openTransaction(1007);
        // The first screen is paused right after opening, and its polling must stop while paused.
        polling.pause();

        // A second screen for 1007 cancels it through the menu. That screen finishes and opens the
        // transactions list.
        TransactionDetailsActivity other = openTransaction(1007).get();
        menu(other, R.string.cancel_transaction);
        AlertDialog ask = (AlertDialog) shownDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains(other.getString(R.string.cancel_transaction_message)));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFrames(other::isFinishing);
        assertEquals("Transaksi berhasil dibatalkan", toastText());
        assertEquals("com.w38s.TransactionsActivity", startedClass(nextStarted()));
        assertEquals("Dibatalkan", server.status(1007));

        // Six seconds while paused bring no silent refresh. After resume, one comes within 5.1 s,
        // runs without the loader dialog and restarts the screen.
        idle(6_000);
        assertFalse(polling.get().silentRefresh);
        polling.resume();
        idle(5_100);
        assertTrue(polling.get().silentRefresh);
        assertFalse(shownDialog() instanceof LoaderDialog);
        assertRestarted(polling.get());
    }
}
