/*
 * Wires up the printer dialog once it is shown. It caps the device drop-down height, hooks the
 * neutral button to a DiscoveryClickListener, and hooks the positive button to a
 * PrintClickListener, disabled while no socket is open. It holds the dialog's views and the
 * devices and deviceNames lists that BluetoothDiscoveryReceiver appends to. The other printer
 * listeners reach the activity and the inputs through it.
 */
package com.w38s;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class PrinterDialogShowListener implements DialogInterface.OnShowListener {
    /**
     * Kept index-aligned with devices; each entry is a device name or, failing that, its address.
     */
    final ArrayList<String> deviceNames;
    final AutoCompleteTextView deviceSpinner;
    /**
     * The view whose height sets the drop-down cap.
     */
    final View spinnerAnchor;
    final ArrayList<BluetoothDevice> devices;
    final TextInputEditText priceInput;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;
    final TransactionDetailsActivity activity;
    final AlertDialog dialog;

    PrinterDialogShowListener(
            TransactionDetailsActivity activity,
            ArrayList<String> deviceNames,
            AutoCompleteTextView deviceSpinner,
            View spinnerAnchor,
            AlertDialog dialog,
            ArrayList<BluetoothDevice> devices,
            TextInputEditText priceInput,
            TextInputEditText headerInput,
            TextInputEditText footerInput
    ) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.deviceSpinner = deviceSpinner;
        this.spinnerAnchor = spinnerAnchor;
        this.dialog = dialog;
        this.devices = devices;
        this.priceInput = priceInput;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Limit the drop-down to half of the anchor's height
        if (deviceNames.size() > 3) {
            // Float division, e.g. a 301 px anchor gives 150.5, rounded to 150.50 and cast down to
            // 150.
            double half = Float.valueOf(spinnerAnchor.getHeight()) / 2;

            BigDecimal bigDecimal = new BigDecimal(String.valueOf(half));
            bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);

            deviceSpinner.setDropDownHeight((int) bigDecimal.doubleValue());
        }
        // getButton returns null unless a neutral button was set on the dialog; that button serves
        // as discover.
        Button discoverButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        discoverButton.setOnClickListener(new DiscoveryClickListener(this, discoverButton));
        // getButton only finds the buttons after the dialog is shown, which is why this wiring
        // lives in onShow.
        activity.printButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // With no open socket at show time, print starts disabled.
        if (activity.socket == null) {
            activity.printButton.setEnabled(false);
        }

        activity.printButton.setOnClickListener(new PrintClickListener(this));
    }
}
