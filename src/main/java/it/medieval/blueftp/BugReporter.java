/*
 * Shows an error dialog built from a Throwable, and, if no report has been marked as sent, offers
 * a button that uploads a plain-text report. The button's listener is a BugReporter instance: its
 * click starts a thread that runs run() off the UI thread. run() gathers the app version, the
 * error, device build fields and a list of Bluetooth platform class names, then posts everything
 * as a multipart upload. A reply body of exactly "OK" sets the report-sent flag, so later dialogs
 * only offer cancel. Every failure during collection or upload is swallowed.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import app.support.ResourceUtils;

import util.ClassDumper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Provide support to report bugs.
 * 
 */
public final class BugReporter implements DialogInterface.OnClickListener, Runnable {

    /**
     * Context and Throwable are held only until the background thread has built and sent the
     * report.
     */
    private final Context context;
    private final Throwable error;

    private BugReporter(final Context ctx, Throwable err) {
        context = ctx;
        error = err;
    }

    /**
     * The "===" lines are section separators between the blocks of the report text.
     */
    private final void appendError(StringBuffer buff) {
        buff.append(error.toString());
        buff.append("\n\n\n===\n\n\n");
    }

    /**
     * Each build field becomes one "NAME: value" line, in the fixed order below.
     */
    private final void appendBuildInfo(StringBuffer buff) {
        appendField(buff, "VERSION INCREMENTAL", Build.VERSION.INCREMENTAL);
        appendField(buff, "VERSION RELEASE", Build.VERSION.RELEASE);
        appendField(buff, "VERSION SDK", Integer.toString(Build.VERSION.SDK_INT));
        appendField(buff, "BOARD", Build.BOARD);
        appendField(buff, "BRAND", Build.BRAND);
        appendField(buff, "DEVICE", Build.DEVICE);
        appendField(buff, "DISPLAY", Build.DISPLAY);
        appendField(buff, "FINGERPRINT", Build.FINGERPRINT);
        appendField(buff, "HOST", Build.HOST);
        appendField(buff, "ID", Build.ID);
        appendField(buff, "MODEL", Build.MODEL);
        appendField(buff, "PRODUCT", Build.PRODUCT);
        appendField(buff, "TAGS", Build.TAGS);
        appendField(buff, "TYPE", Build.TYPE);
        appendField(buff, "USER", Build.USER);
        buff.append("\n\n===\n\n\n");
    }

    /**
     * If the package lookup fails, the exception text is written in place of the version, so the
     * report is still produced.
     */
    private final void appendProgramVersion(StringBuffer buff) {
        buff.append("PROGRAM VERSION: ");
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String name = info.versionName;
            buff.append(name);
        } catch (Throwable e) {
            buff.append(e.toString());
        }
        buff.append("\n\n\n===\n\n\n");
    }

    private static final void appendField(StringBuffer buff, String name, String value) {
        buff.append(name);
        buff.append(": ");
        buff.append(value);
        buff.append('\n');
    }

    @SuppressWarnings("deprecation")
    private final void sendReport(StringBuffer buff) throws Exception {
        HttpURLConnection conn = null;
        try {
            // End-of-line = \r\n
            String boundary = "********************************", field = new StringBuffer().append(
                    "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"").append(
                    Long.toString(System.currentTimeMillis())).append(".txt\"").toString();
            // Builds a single-part multipart body by hand: opening boundary, part headers, a blank
            // line, the report, then the closing boundary with its trailing "--". Lines end in
            // CRLF as multipart requires, and the file name is the current time in milliseconds
            // plus ".txt".
            StringBuffer writer = new StringBuffer().append("--").append(boundary).append("\r\n")
                    .append(field).append("\r\n").append("Content-Type: text/plain").append("\r\n")
                    .append("\r\n").append(buff).append("\r\n").append("--").append(boundary)
                    .append("--").append("\r\n");
            // The report address is the "report_url" setting, by default the address below.
            conn = (HttpURLConnection) new URL(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("report_url", "http://www.app.example/android_report.php")).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // This boundary must equal the one written into the body, or the server cannot split
            // the parts.
            conn.setRequestProperty("Content-Type", new StringBuffer().append(
                    "multipart/form-data; boundary=").append(boundary).toString());
            // writeBytes writes one byte per char, taking only the low byte of each.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes(writer.toString());
            out.flush();
            out.close();
            int resp = conn.getResponseCode();
            if (resp != HttpURLConnection.HTTP_OK) {
                throw new Exception(String.format("Response code = %d", resp));
            }
            // Everything's fine
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream outArray = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads the whole reply into memory so it can be compared as one string.
            for (int len; (len = in.read(buffer)) != -1;) {
                outArray.write(buffer, 0, len);
            }
            byte[] bytes = outArray.toByteArray();
            outArray.close();
            in.close();
            // The reply must equal "OK" exactly; any other body leaves the flag unset, so the
            // report can be offered again.
            if ("OK".equals(new String(bytes))) {
                Settings2.setReportSent(true);
            }
        } finally {
            if (conn != null) {
                // Runs on both success and failure, so the connection is released even when an
                // exception is thrown.
                conn.disconnect();
            }
        }
    }

    public static final void show(Context ctx, Throwable err) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setMessage(new StringBuffer().append(ResourceUtils.getString2(R.string.bt_init_message))
                .append(err.getMessage()).toString());
        dlg.setTitle(R.string.bt_init_title);
        dlg.setIcon(R.drawable.mbox_error);
        // Once a report has been confirmed, only a cancel button is shown.
        if (!Settings2.isReportSent()) {
            dlg.setPositiveButton(R.string.common_sreport, new BugReporter(ctx, err));
            dlg.setNegativeButton(R.string.common_cancel, null);
        } else {
            dlg.setPositiveButton(R.string.common_cancel, null);
        }
        dlg.show();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The upload needs network I/O, so it runs on a new thread; the dialog closes on its own.
        new Thread(this).start();
    }

    @Override
    public final void run() {
        StringBuffer buff = new StringBuffer();
        // Basic data
        appendProgramVersion(buff);
        appendError(buff);
        appendBuildInfo(buff);
        // Advanced data
        if (SdkVersion.isAtLeastApi5(SdkVersion.SdkComparison.BEFORE)) {
            ClassDumper.appendClassName(buff, "android.bluetooth.BluetoothError");
            ClassDumper.appendClassName(buff, "android.bluetooth.BluetoothIntent");
            ClassDumper.appendClassName(buff, "android.bluetooth.IBluetoothDevice");
            ClassDumper.appendClassName(buff, "android.bluetooth.IBluetoothDeviceCallback");
            ClassDumper.appendClassName(buff, "android.bluetooth.RfcommSocket");
            ClassDumper.appendClassName(buff, "android.bluetooth.BluetoothSocket");
            ClassDumper.appendClassName(buff, "android.bluetooth.BluetoothServerSocket");
        } else {
            ClassDumper.appendClassName(buff, "android.bluetooth.IBluetooth");
            ClassDumper.appendClassName(buff, "android.bluetooth.IBluetoothSpp");
            ClassDumper.appendClassName(buff, "android.bluetooth.BluetoothAdapter");
            ClassDumper.appendInnerClassName(buff, "android.bluetooth.BluetoothAdapter",
                    "RfcommChannelPicker");
            ClassDumper.appendClassName(buff, "android.bluetooth.BluetoothClass");
            ClassDumper.appendClassName(buff, "android.bluetooth.BluetoothDevice");
            ClassDumper.appendClassName(buff, "android.bluetooth.BluetoothSocket");
            ClassDumper.appendInnerClassName(buff, "android.bluetooth.BluetoothSocket", "SdpHelper");
            ClassDumper.appendClassName(buff, "android.bluetooth.BluetoothServerSocket");
            ClassDumper.appendClassName(buff, "android.bluetooth.BluetoothSppPort");
            ClassDumper.appendInnerClassName(buff, "android.bluetooth.BluetoothSppPort",
                    "UserSppCallback");
            ClassDumper
                    .appendInnerClassName(buff, "android.bluetooth.BluetoothSppPort", "SppPortType");
            ClassDumper.appendInnerClassName(buff, "android.bluetooth.BluetoothSppPort",
                    "SppPortState");
            ClassDumper.appendClassName(buff, "android.bluetooth.BluetoothPbap");
            ClassDumper.appendClassName(buff, "android.bluetooth.BluetoothUuid");
            ClassDumper.appendClassName(buff, "android.os.ParcelUuid");
        }
        // Send it
        try {
            sendReport(buff);
        } catch (Throwable e) {
        }
    }
}
