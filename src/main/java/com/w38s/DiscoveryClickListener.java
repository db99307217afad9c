/*
 * Starts a Bluetooth scan when the printer dialog's discover button is clicked. It registers a new
 * BluetoothDiscoveryReceiver for found, started and finished broadcasts. It then starts discovery
 * on the adapter of the activity's printer, cancelling any scan already running.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class DiscoveryClickListener implements View.OnClickListener {
    final PrinterDialogShowListener dialogListener;
    final Button discoverButton;

    DiscoveryClickListener(PrinterDialogShowListener dialogListener, Button discoverButton) {
        this.dialogListener = dialogListener;
        this.discoverButton = discoverButton;
    }

    @Override
    public void onClick(View view) {
        // The receiver is registered before startDiscovery so it catches the started broadcast; it
        // unregisters itself when its scan finishes.
        BluetoothDiscoveryReceiver receiver = new BluetoothDiscoveryReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        dialogListener.activity.registerReceiver(
                receiver,
                filter
        );

        // Restart discovery if one is already running
        if (dialogListener.activity.printer.getAdapter().isDiscovering()) {
            dialogListener.activity.printer.getAdapter().cancelDiscovery();
        }

        // startDiscovery only begins the scan; results arrive later as broadcasts to the receiver.
        dialogListener.activity.printer.getAdapter().startDiscovery();
    }
}
