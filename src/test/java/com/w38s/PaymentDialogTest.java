/*
 * Tests the payment dialog, opened by a long press on a favorite and by
 * TransactionDetailsActivity, against the test server. loadCatalog() signs in and runs
 * StartupActivity to completion before favorites are opened. waitForDialog() polls frames until
 * the shown dialog contains a text. payAndOpen() taps pay, checks the single order the server
 * recorded and checks that transaction details open for that order's id. The tests cover contact
 * picking, customer id fields, payment choice, a refused order, and the product choice list.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pulsapaket.v2.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PaymentDialogTest extends ServerTest {

    /**
     * Registered under the "com.android.contacts" authority in the first test, it ignores every
     * query argument and returns one number written with a dash and a space.
     */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER});
            cursor.addRow(new Object[]{"0812-3456 7890"});
            return cursor;
        }
    }

    private void loadCatalog() {
        signIn("budi");
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(startup::isFinishing);
        // Consumes StartupActivity's launched intent so that later nextStarted() calls only see
        // intents started by the test.
        nextStarted();
    }

    private static String field(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void icon(Dialog dialog, int layout) {
        // Clicks the end icon inside the given TextInputLayout; on the phone field this opens the
        // contact picker.
        dialog.findViewById(layout).findViewById(R.id.text_input_end_icon).performClick();
    }

    private Dialog waitForDialog(String text) {
        waitFrames(() -> dialogText().contains(text));
        return shownDialog();
    }

    private void payAndOpen(Dialog dialog, Activity activity, String order) {
        dialog.findViewById(R.id.pay).performClick();
        waitFrames(activity::isFinishing);
        Map<String, Object> sent = server.orders.get(0);
        // The four fields are joined with single spaces, so an empty customer id leaves two
        // spaces, as in "12 081234561234  bank_bca".
        assertEquals(order, sent.get("voucher_id") + " " + sent.get("phone") + " " + sent.get("customer_id") + " " + sent.get("payment"));
        Intent next = nextStarted();
        assertEquals("com.w38s.TransactionDetailsActivity", startedClass(next));
        // The stored id must be an Integer for this to equal the int extra, which defaults to 0
        // when missing.
        assertEquals(sent.get("id"), next.getIntExtra("id", 0));
    }

    @Test
    public void longPressOnAFavoriteBuysItWithThePickedNumber() {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        loadCatalog();
        FavoritesActivity activity = openFavorites(1, 18);
        rows(activity).getChildAt(1).performLongClick();
        // Row 1 is a PLN token, a product that needs a customer id, so that field is shown.
        Dialog dialog = waitForDialog("Token PLN 50.000\nRp 52.000\n");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.customerIdLayout).getVisibility());

        icon(dialog, R.id.phoneLayout);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_URI, pick.getData());
        // Whatever row the result points to, the provider returns "0812-3456 7890", and the dialog
        // keeps only the digits, "081234567890".
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        assertEquals("081234567890", field(dialog, R.id.phoneNumber));
        ((TextView) dialog.findViewById(R.id.customerId)).setText("14234567890");
        AutoCompleteTextView payment = dialog.findViewById(R.id.payment);
        payment.showDropDown();
        // Idling lets the popup lay out its rows before they are read.
        idle(100);
        ListView choices = shadowOf(app).getLatestListPopupWindow().getListView();
        assertEquals("Bank BCA\nBank Mandiri\nBank BRI\nQRIS\nSaldo\n", texts(choices));
        // Position 1 is "Bank Mandiri", which the order records as "bank_mandiri".
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        payAndOpen(dialog, activity, "18 081234567890 14234567890 bank_mandiri");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refusedOrderShowsTheServerMessageAndKeepsTheDialog() {
        loadCatalog();
        FavoritesActivity activity = openFavorites(1);
        rows(activity).getChildAt(0).performLongClick();
        // Row 0 is a plain credit product, so the customer id field stays hidden.
        Dialog dialog = waitForDialog("Telkomsel 5.000");
        assertEquals(View.GONE, dialog.findViewById(R.id.customerIdLayout).getVisibility());
        ((TextView) dialog.findViewById(R.id.phoneNumber)).setText("0812");
        dialog.findViewById(R.id.pay).performClick();

        // The refusal arrives in a second dialog while the payment dialog stays open, nothing is
        // recorded, and the activity keeps running.
        waitForDialog("Nomor HP tidak valid");
        assertTrue(dialog.isShowing());
        assertTrue(server.orders.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ppobProductOpensThePaymentDialogFilledFromTheTransaction() {
        // Transaction 1005 opens the payment dialog by itself once loaded, and the button shows
        // the price.
        TransactionDetailsActivity activity = openTransaction(1005).get();
        Dialog dialog = waitForDialog("Bayar Tagihan PLN\nRp 2.500\n");
        assertEquals("Bayar Rp 2.500", ((TextView) activity.findViewById(R.id.productChoicesBtn)).getText().toString());
        ((TextView) dialog.findViewById(R.id.phoneNumber)).setText("");
        ((TextView) dialog.findViewById(R.id.customerId)).setText("");
        // With both fields cleared, the end icons fill them in again, as the phone and customer id
        // in the sent order show.
        icon(dialog, R.id.phoneLayout);
        icon(dialog, R.id.customerIdLayout);
        payAndOpen(dialog, activity, "22 081234561234 532110998877 bank_bca");
    }

    @Test
    public void productChoicesOpenThePaymentDialogForTheChosenItem() {
        TransactionDetailsActivity activity = openTransaction(1006).get();
        // Transaction 1006 offers a list of replacement products; choosing item 1 opens the dialog
        // with the transaction's phone and no customer id.
        AlertDialog list = (AlertDialog) waitForDialog("Pilih Paket Pengganti");
        assertEquals("Pilih", ((TextView) activity.findViewById(R.id.productChoicesBtn)).getText().toString());
        shadowOf(list.getListView()).performItemClick(1);
        Dialog dialog = waitForDialog("Telkomsel Data 2 GB / 30 hari\nRp 27.000\n");
        assertEquals("081234561234", field(dialog, R.id.phoneNumber));
        payAndOpen(dialog, activity, "12 081234561234  bank_bca");

        ActivityController<TransactionDetailsActivity> again = openTransaction(1006);
        list = (AlertDialog) waitForDialog("Pilih Paket Pengganti");
        // Pausing the reopened activity must dismiss its choice list.
        again.pause();
        assertFalse(list.isShowing());
    }
}
