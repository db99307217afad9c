package com.w38s.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Finds the Bluetooth adapter and opens an RFCOMM (serial port) connection to a receipt printer.
 * Results go to the PrinterListener; the connect results arrive on a background thread.
 */
public class BluetoothPrinter {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // savedListener is the one given to setListener; release() drops listener, and reset() sets it
    // back so that start() works again after a failed print.
    private PrinterListener savedListener;
    private volatile PrinterListener listener;
    private volatile BluetoothSocket socket;
    private BluetoothAdapter adapter;

    public void setListener(PrinterListener listener) {
        this.savedListener = listener;
        this.listener = listener;
    }

    public void start() {
        adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            listener.onNotSupported();
        } else if (!adapter.isEnabled()) {
            listener.onBluetoothDisabled();
        } else {
            listener.onAdapterReady(adapter);
        }
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public ArrayList<BluetoothDevice> getBondedDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();

        if (bonded != null) {
            devices.addAll(bonded);
        }

        return devices;
    }

    public void connect(final BluetoothDevice device) {
        // A new connection replaces the old one.
        disconnect();
        listener.onConnecting();

        new Thread() {
            @Override
            public void run() {
                BluetoothSocket s = null;

                try {
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                } catch (IOException e) {
                    close(s);

                    PrinterListener l = listener;
                    if (l != null) {
                        l.onConnectFailed(device, e);
                    }
                    return;
                }

                // Released while connecting: nobody wants this socket any more.
                PrinterListener l = listener;
                if (l == null) {
                    close(s);
                    return;
                }

                socket = s;
                l.onConnected(s);
            }
        }.start();
    }

    public void disconnect() {
        close(socket);
    }

    public void release() {
        listener = null;
        socket = null;
    }

    public void reset() {
        listener = savedListener;
        socket = null;
    }

    private static void close(BluetoothSocket s) {
        if (s == null) {
            return;
        }

        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    public interface PrinterListener {
        void onConnectFailed(BluetoothDevice device, IOException e);

        void onAdapterReady(BluetoothAdapter adapter);

        void onBluetoothDisabled();

        void onNotSupported();

        void onConnecting();

        void onConnected(BluetoothSocket socket);
    }

    /**
     * ESC/POS commands for 58 mm printers (32 characters a line).
     */
    public static class PrinterCommands {
        public static final byte[] INIT = {0x1B, 0x40};
        public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0};
        public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 1};
        public static final byte[] ALIGN_RIGHT = {0x1B, 0x61, 2};
        public static final byte[] DOUBLE_SIZE_ON = {0x1D, 0x21, 0x11};
        public static final byte[] BOLD_ON = {0x1B, 0x45, 1};
        public static final byte[] BOLD_OFF = {0x1B, 0x45, 0};
        public static final byte[] DIVIDER = "--------------------------------\n".getBytes(StandardCharsets.US_ASCII);
        // GS V 66 0: feed the paper up to the cutter, then cut.
        public static final byte[] CUT = {0x1D, 0x56, 66, 0};
    }
}
