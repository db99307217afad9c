/*
 * Reacts to the Bluetooth discovery broadcasts for one scan of the printer dialog. When the scan
 * starts it disables the discover button and shows the activity's progress bar. Each device found
 * that is not already listed is appended to the dialog's shared devices and deviceNames lists, and
 * the spinner is given a new adapter. When the scan finishes it restores the button, hides the
 * progress bar and unregisters itself, so each discover click needs a fresh instance.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    final DiscoveryClickListener discoveryListener;
    // Set once this run has started, so the end of a scan cancelled for it is not taken as its own.
    boolean started;

    BluetoothDiscoveryReceiver(DiscoveryClickListener discoveryListener) {
        this.discoveryListener = discoveryListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an action matches no branch and is ignored.
        if (intent.getAction() == null) {
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
            started = true;
            discoveryListener.discoverButton.setEnabled(false);
            discoveryListener.dialogListener.activity.progressBar.setVisibility(View.VISIBLE);
        } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            // The device extra may be absent, which is why null is checked before its address is
            // read.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Add each device only once
            if (device != null && !discoveryListener.dialogListener.activity.containsDeviceAddress(discoveryListener.dialogListener.devices,device.getAddress())) {
                // The device layout is enabled once the first device is found.
                discoveryListener.dialogListener.activity.deviceLayout.setEnabled(true);
                // devices and deviceNames grow together, so entry i in the names labels entry i in
                // devices; a device with no name is listed by its address.
                discoveryListener.dialogListener.devices.add(device);
                discoveryListener.dialogListener.deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
                // A new adapter over the same name list makes the spinner show the added entry.
                discoveryListener.dialogListener.deviceSpinner.setAdapter(
                        new ArrayAdapter<>(
                                context,
                                android.R.layout.simple_spinner_dropdown_item,
                                discoveryListener.dialogListener.deviceNames
                        )
                );

                // As in onShow, the height is capped only above 3 names.
                if (discoveryListener.dialogListener.deviceNames.size() > 3) {
                    // Float division keeps the half, e.g. an anchor 301 px high gives 150.5, which
                    // the scale keeps as 150.50 and the int cast cuts to 150.
                    double half = Float.valueOf(discoveryListener.dialogListener.spinnerAnchor.getHeight()) / 2;

                    BigDecimal bigDecimal = new BigDecimal(String.valueOf(half));
                    bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);

                    discoveryListener.dialogListener.deviceSpinner.setDropDownHeight((int) bigDecimal.doubleValue());
                }
            }
        } else if (started && BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            discoveryListener.dialogListener.activity.progressBar.setVisibility(View.GONE);
            discoveryListener.discoverButton.setEnabled(true);
            // Unregistering here ends this receiver's life; the next discover click registers a
            // new one.
            discoveryListener.dialogListener.activity.unregisterReceiver(this);
        }
    }
}
