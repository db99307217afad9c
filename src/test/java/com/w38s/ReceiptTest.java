package com.w38s;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.pulsapaket.v2.R;
import com.w38s.models.Prefs;
import com.w38s.models.Receipt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

public class ReceiptTest extends ServerTest {
    private static final String DIV = "--------------------------------\n", CUT = "\u001dVB\u0000";
    private final BluetoothDevice printer = device("00:11:22:33:44:55", "RPP02");

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private TransactionDetailsActivity open(int id) {
        signIn("budi");
        waitFor(Robolectric.buildActivity(StartupActivity.class).setup().get()::isFinishing);
        TransactionDetailsActivity a = Robolectric.buildActivity(TransactionDetailsActivity.class, new Intent().putExtra("id", id)).setup().get();
        waitFor(() -> a.menu != null && a.menu.size() > 0);
        return a;
    }

    private void menu(TransactionDetailsActivity a, int title) {
        for (int i = 0; i < a.menu.size(); i++) {
            if (a.getString(title).contentEquals(a.menu.getItem(i).getTitle())) {
                ((MenuBuilder) a.menu).performItemAction(a.menu.getItem(i), 0);
            }
        }
    }

    /** Bluetooth bonded to the printer, whose socket leads to it. */
    private BluetoothSocket bond(boolean enabled) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter()).setEnabled(enabled);
        shadowOf(adapter()).setBondedDevices(Set.of(printer));
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ReflectionHelpers.setField(socket, "mDevice", printer);
        return socket;
    }

    private AlertDialog printDialog(TransactionDetailsActivity a) {
        menu(a, R.string.print);
        waitFor(() -> a.printButton != null);
        return (AlertDialog) shownDialog();
    }

    private static void pick(AlertDialog dialog, int position) {
        ((AutoCompleteTextView) dialog.findViewById(R.id.devices)).getOnItemClickListener().onItemClick(null, null, position, position);
    }

    private static void fill(AlertDialog dialog, String price, String header, String footer) {
        ((TextView) dialog.findViewById(R.id.price)).setText(price);
        ((TextView) dialog.findViewById(R.id.header)).setText(header);
        ((TextView) dialog.findViewById(R.id.footer)).setText(footer);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String print(TransactionDetailsActivity a, AlertDialog dialog, BluetoothSocket socket, String price, String header, String footer) {
        pick(dialog, 0);
        waitFor(a.printButton::isEnabled);
        fill(dialog, price, header, footer);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        waitFor(() -> {
            try {
                while (sink.available() > 0) {
                    out.write(sink.read());
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return out.toString().endsWith(CUT);
        });
        return out.toString();
    }

    private String pref(String key) {
        return Prefs.getInstance(app).preferences().getString(key, null);
    }

    private Bitmap share(Intent intent) {
        Intent result = shadowOf(Robolectric.buildActivity(ShareActivity.class, intent).setup().get()).getResultIntent();
        return BitmapFactory.decodeFile(app.getCacheDir() + "/" + Uri.parse(result.getStringExtra("image_uri")).getLastPathSegment());
    }

    @Test
    public void shareSendsTheDrawnReceipt() {
        TransactionDetailsActivity a = open(1001);
        menu(a, R.string.share);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertNull(shownDialog());

        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = (AlertDialog) shownDialog();
        assertEquals("Rp 11.500", ((TextView) dialog.findViewById(R.id.price)).getText().toString());
        fill(dialog, "Rp 12.000", "KONTER BUDI JAYA ABADI SENTOSA MAKMUR", "Terima kasih");
        assertEquals("KONTER BUDI JAYA ABADI SENTOSA M", pref("print_header"));
        assertEquals("Terima kasih", pref("print_footer"));

        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("Rp 12.000", started.intent.getStringExtra("harga"));
        assertEquals("KONTER BUDI JAYA ABADI SENTOSA M", started.intent.getStringExtra("header"));
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started.intent).setup().get();
        assertEquals(RESULT_OK, shadowOf(share).getResultCode());
        Uri uri = Uri.parse(shadowOf(share).getResultIntent().getStringExtra("image_uri"));
        assertEquals("com.pulsapaket.v2.provider", uri.getAuthority());
        assertEquals(360, BitmapFactory.decodeFile(app.getCacheDir() + "/" + uri.getLastPathSegment()).getWidth());

        shadowOf(a).receiveResult(started.intent, RESULT_OK, shadowOf(share).getResultIntent());
        Intent chooser = nextStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sharedImageHoldsTheLogoAndSnOnlyWhenGiven() {
        Receipt receipt = new Receipt();
        receipt.setTitle("STRUK");
        receipt.setSubtitle("");
        receipt.setDate("1 Jan 2026");
        receipt.setBody(new ArrayList<>(Collections.singletonList(new String[]{"Harga", "{HARGA}"})));
        receipt.setSnLabel("SN");
        receipt.setSnValue("");
        receipt.setFooter("Terima kasih");
        Intent intent = new Intent().putExtra("data", receipt).putExtra("header", "KONTER").putExtra("file_name", "struk.png");
        int plain = share(intent).getHeight();
        assertEquals(72, share(intent.putExtra("print_logo", true)).getHeight() - plain);
        receipt.setSnLabel("");
        assertEquals(plain, share(intent.putExtra("print_logo", false)).getHeight());
        receipt.setSnValue("0041");
        assertTrue(share(intent).getHeight() > plain);
    }

    @Test
    public void printWritesTheReceiptToThePickedPrinter() throws IOException {
        BluetoothSocket socket = bond(true);
        TransactionDetailsActivity a = open(1001);
        AlertDialog dialog = printDialog(a);
        assertEquals("RPP02", ((AutoCompleteTextView) dialog.findViewById(R.id.devices)).getAdapter().getItem(0));
        assertFalse(a.printButton.isEnabled());

        String out = print(a, dialog, socket, "Rp 12.000", "Konter Budi", "Terima kasih");
        assertTrue(out, out.startsWith("\n\u001b@\u001ba\u0001Konter Budi\n\u001d!\u0011STRUK PEMBELIAN" + DIV));
        assertTrue(out, out.contains("\u001b@ID TRANSAKSI : 1001\nPRODUK       : Telkomsel 10.000\nNOMOR HP     : 081234561234\nHARGA        : Rp 12.000\n"));
        assertTrue(out, out.contains("\u001ba\u0000SN\n\u001ba\u00020041002299887766\u001bE\u0000\n"));
        assertTrue(out, out.endsWith(DIV + "\u001bE\u0001Terima kasih\u001bE\u0000\n\n" + DIV + "-----\n\n" + CUT));
        assertEquals("Konter Budi", pref("print_header"));
        assertEquals("00:11:22:33:44:55", pref("print_device"));

        TransactionDetailsActivity again = open(1001);
        dialog = printDialog(again);
        assertEquals("RPP02", ((TextView) dialog.findViewById(R.id.devices)).getText().toString());
        waitFor(again.printButton::isEnabled);
    }

    @Test
    public void receiptLinesKeepTheirColumns() throws IOException {
        BluetoothSocket socket = bond(true);
        TransactionDetailsActivity a = open(1002);
        String out = print(a, printDialog(a), socket, "", "", "");
        String indent = "               ";
        assertTrue(out, out.startsWith("\n\u001b@\u001ba\u0001BUDI SANTOSO\n"));
        assertTrue(out, out.contains("PRODUK       : Kartu Perdana Tel" + indent + "komsel\n"));
        assertTrue(out, out.contains(" : Jl. Melati No. 7," + indent + "Kebayoran Baru Ja" + indent + "karta Selatan - D" + indent + "KI Jakarta 12160\n"));
        assertTrue(out, out.contains("JASA PENGIRI : JNE REG\nONGKOS KIRIM : 18000\nTOTAL PEMBAY : Rp 33.000\n\n\n"));
        assertTrue(out, out.endsWith("\n\n" + DIV + DIV + "-----\n\n" + CUT));
        assertNull(pref("print_header"));
    }

    @Test
    public void failedConnectionMarksTheFieldAndDiscoveryAddsNewDevices() throws IOException {
        bond(true).close();
        TransactionDetailsActivity a = open(1001);
        AlertDialog dialog = printDialog(a);
        pick(dialog, 0);
        waitFor(() -> a.deviceLayout.getError() != null);
        assertEquals(a.getString(R.string.connecting_failed), a.deviceLayout.getError().toString());
        assertTrue(a.deviceLayout.isEnabled());
        assertFalse(a.printButton.isEnabled());
        assertEquals(View.GONE, a.progressBar.getVisibility());

        View search = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        adapter().startDiscovery();
        search.performClick();
        assertTrue(adapter().isDiscovering());
        // The scan that was running is cancelled and ends before the new one starts.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        waitFor(() -> !search.isEnabled() && a.progressBar.getVisibility() == View.VISIBLE);
        BluetoothDevice found = device("66:77:88:99:AA:BB", null);
        for (BluetoothDevice device : new BluetoothDevice[]{found, printer, found}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor(search::isEnabled);
        AutoCompleteTextView devices = dialog.findViewById(R.id.devices);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("66:77:88:99:AA:BB", devices.getAdapter().getItem(1));
        assertEquals(View.GONE, a.progressBar.getVisibility());
    }

    @Test
    public void adapterStatesAndWriteFailureShowTheirMessages() throws IOException {
        TransactionDetailsActivity a = open(1001);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        menu(a, R.string.print);
        assertEquals(a.getString(R.string.bluetooth_not_supported), toastText());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        BluetoothSocket socket = bond(false);
        for (int result : new int[]{RESULT_CANCELED, RESULT_OK}) {
            menu(a, R.string.print);
            ShadowActivity.IntentForResult enable = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
            shadowOf(adapter()).setEnabled(result == RESULT_OK);
            shadowOf(a).receiveResult(enable.intent, result, null);
        }
        assertEquals(a.getString(R.string.bluetooth_disabled), toastText());
        waitFor(() -> a.printButton != null);
        AlertDialog dialog = (AlertDialog) shownDialog();
        pick(dialog, 0);
        waitFor(a.printButton::isEnabled);
        shadowOf(socket).getOutputStreamSink().close();
        fill(dialog, "", "", "");
        waitFor(() -> "Pipe closed".equals(toastText()));
        assertFalse(socket.isConnected());
        assertNotSame(dialog, printDialog(a));
    }
}
