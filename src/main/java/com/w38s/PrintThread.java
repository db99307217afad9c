/*
 * Writes one receipt to the activity's Bluetooth socket off the UI thread. The order is a blank
 * line, the receipt with its header from writeReceiptToStream, a divider, a bold footer when there
 * is one, a second divider, a dashed line and a cut command. Any IOException stops the writing and
 * is passed to a PrintErrorRunnable on the UI thread.
 */
package com.w38s;

import com.w38s.helpers.BluetoothPrinter;

import java.io.IOException;
import java.io.OutputStream;

class PrintThread extends Thread {
    final PrintClickListener clickListener;
    final String header, footer;
    PrintThread(PrintClickListener clickListener, String header, String footer) {
        this.clickListener = clickListener;
        this.header = header;
        this.footer = footer;
    }
    @Override
    public void run() {
        try {
            OutputStream os = clickListener.dialogListener.activity.socket.getOutputStream();

            // String.getBytes without a charset uses the platform default encoding.
            os.write("\n".getBytes());
            clickListener.dialogListener.activity.writeReceiptToStream(os,header);
            os.write("\n\n".getBytes());

            os.write(BluetoothPrinter.PrinterCommands.DIVIDER);

            // footer is never null here, since PrintClickListener starts it as "".
            if (!footer.isEmpty()) {
                os.write(BluetoothPrinter.PrinterCommands.BOLD_ON);
                os.write(footer.getBytes());
                os.write(BluetoothPrinter.PrinterCommands.BOLD_OFF);
                os.write("\n\n".getBytes());
            }

            os.write(BluetoothPrinter.PrinterCommands.DIVIDER);
            os.write("-----".getBytes());
            os.write("\n\n".getBytes());
            os.write(BluetoothPrinter.PrinterCommands.CUT);
        } catch (IOException e) {
            // The error handler shows a toast and resets the printer, so it is posted to the UI
            // thread rather than run here.
            clickListener.dialogListener.activity.runOnUiThread(new PrintErrorRunnable(this, e));
        }
    }
}
