/*
 * Runs the server side of one OBEX Object Push connection: it decides whether the remote device
 * may push, writes pushed objects to files and reports completed files to a TransferListener.
 * Authorization either reuses an allow or deny remembered per device address, or posts a
 * notification with allow and deny actions and waits on an OppTransferFlag registered in a static
 * table under its hash. Early PUT packets collect name, type, length, time and folder into a
 * TransferItem, and the first body header opens a uniquely named file and grants PUT access. Later
 * packets append data, and a final packet, connect, disconnect or abort calls endTransfer.
 */
package app.opp.server;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.TextUtils;

import app.filesystem.FilePath;
import app.support.ResourceUtils;
import app.transfer.NotificationActivity.NotifyStyle;
import app.transfer.TransferItem;
import app.transfer.TransferListener;

import it.medieval.blueftp.R;
import it.medieval.blueftp.Settings2;
import it.medieval.blueftp.bluetooth_servers.SecurityBroadcastReceiver;
import it.medieval.blueftp.bluetooth_servers.opp_server.OPP_ActivityPrompt;

import obex.Header;
import obex.ObexHeaderFinder;
import obex.PacketReader;
import obex.PacketWriter;

import app.notification.NotificationHelper;

import util.LastModifiedFileOutputStream;

import app.bluetooth2.BluetoothController;
import app.bluetooth2.BtConnection;

import obex.server.ObexServer;
import it.medieval.library.bt_api.obex.OBEX_Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public final class OppServerSession extends ObexServer {

    /**
     * Shared by every session. Each entry lives only while a prompt waits, keyed by the hash that
     * the prompt activity and notification actions also carry.
     */
    private static final Hashtable<Integer, OppTransferFlag> pendingPrompts = new Hashtable<Integer, OppTransferFlag>();
    /**
     * Static, so that across all sessions choosing a free file name and creating that file happen
     * as one step, and two pushes of the same name cannot both pick it.
     */
    private static final Object lock = new Object();

    /**
     * Returns null once the prompt has been answered or has timed out, because
     * askUserAuthorization removes the entry after waiting.
     */
    public static final OppTransferFlag getPromptById(int serverHash) {
        return pendingPrompts.get(serverHash);
    }

    private final Context context;
    /**
     * Maps a remote device address to 1 for allowed or 0 for denied. An address with no entry is
     * asked again.
     */
    private final SharedPreferences deviceBank;
    private final BtConnection connection;
    private TransferListener transferListener;
    /**
     * Non-null from the first PUT packet of a push until endTransfer clears it.
     */
    private TransferItem transfer;

    public OppServerSession(Context context, BtConnection connection, InputStream input, OutputStream output, TransferListener listener) {
        super(input, output);

        this.context = context;
        this.connection = connection;
        transferListener = listener;
        deviceBank = context.getSharedPreferences("opp_device_bank", Context.MODE_PRIVATE);
    }

    public final boolean isTransferring() {
        return transfer != null;
    }

    /**
     * The listener hears about a file only when PUT access was granted, that is, after a body
     * header opened the file. A push that sent only metadata is dropped without a report. Errors
     * while closing are ignored, so the transfer and access state are still reset, and the bytes
     * written so far stay on disk.
     */
    public final void endTransfer() {
        if (transferListener != null && isTransferring() && hasAccess(AccessState.PUT)) {
            transferListener.onFileReceived(transfer.folder, transfer.name, transfer.type, transfer.time, transfer.bytes, transfer.length);
        }
        try { closeOutputStream(); } catch (Throwable ignored) { }
        transfer = null;

        // Mark the no access state
        setAccess(AccessState.NONE);
    }

    /**
     * Expects transfer to be non-null and filled with the headers read so far. The lock covers the
     * whole check-then-create sequence.
     */
    private final void openNewFile() throws Exception {
        synchronized (lock) {
            if (transfer.name == null) {
                throw new Exception("No name defined.");
            }

            // toBaseName drops any client-supplied directories, so only the last path segment can
            // name the file.
            final String baseName = toBaseName(transfer.name);
            if (baseName == null) {
                throw new Exception("No name defined.");
            }
            transfer.name = baseName;

            // This folder came from resolveEncodedPath. A failed mkdirs is ignored and surfaces
            // later when createNewFile throws.
            if (transfer.folder != null) {
                try {
                    final File folder = new File(transfer.folder);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                }
                catch (Throwable ignored) {
                }
            }
            else {
                // A push with no folder header, or one that resolveEncodedPath rejected, lands in
                // the share folder.
                transfer.folder = OppPreferences.getSharePath();
            }

            // Search for a possible filename
            int i = -1;
            String name = null;
            do {
                if (++i <= 0) {
                    // Simple name
                    name = transfer.name;
                }
                else {
                    // Filename with number
                    name = "(" + Integer.toString(i) + ") " + transfer.name;
                }
                transfer.file = new File(transfer.folder, name);
            }
            while (transfer.file.exists());

            // Refresh displayed name
            transfer.name = name;
            // Creating the file while still holding the lock reserves the name before another
            // session checks it.
            transfer.file.createNewFile();

            // Open the output stream to the new file
            final long lastModified = OBEX_Utils.parse(transfer.time);
            transfer.outputStream = new LastModifiedFileOutputStream(transfer.file, lastModified);
            // Counts body bytes written to this file, later passed on by endTransfer.
            transfer.bytes = 0;
        }
    }

    /**
     * Keeps only the text after the last '/', so "dir/a.txt" gives "a.txt". An empty result, as
     * from "dir/", or "." or "..", gives null, and openNewFile then rejects the push.
     */
    private static String toBaseName(String name) {
        final String baseName = name.substring(name.lastIndexOf('/') + 1);
        if (baseName.length() == 0 || baseName.equals(".") || baseName.equals("..")) {
            return null;
        }
        return baseName;
    }

    /**
     * Only a value wrapped as "{path>...<htap}" is used. The six-character markers are cut off and
     * the rest is appended to the share root, so "{path>photos<htap}" gives the share root plus
     * "photos". The result is returned only if its canonical path is the share root or lies inside
     * it. Anything else, an unwrapped or null value, or an IOException yields null.
     */
    private final String resolveEncodedPath(String path) {
        if (path != null && path.startsWith("{path>") && path.endsWith("<htap}")) {
            final String relativePath = path.substring(6, path.length() - 6);
            final String shareRoot = OppPreferences.getSharePath();
            final FilePath sharePath = new FilePath(shareRoot);
            sharePath.append(relativePath);
            final String resolved = sharePath.toString();
            try {
                final String base = new File(shareRoot).getCanonicalPath();
                final String target = new File(resolved).getCanonicalPath();
                // The trailing separator stops a sibling such as "/share2" from passing as inside
                // "/share".
                final String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
                if (target.equals(base) || target.startsWith(basePrefix)) {
                    return resolved;
                }
            }
            catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Flushing before close writes buffered data to the file. Setting the stream to null makes a
     * second call do nothing.
     */
    private final void closeOutputStream() throws IOException {
        if (transfer != null && transfer.outputStream != null) {
            transfer.outputStream.flush();
            transfer.outputStream.close();
            transfer.outputStream = null;
        }
    }


    // Overridden ObexServer methods
    @Override
    protected final boolean askUserAuthorization(byte[] digestChallenge) {
        // With confirmation turned off in settings, the superclass decides.
        if (Settings2.isOppConfirmationEnabled()) {
            String deviceAddress = null;
            String deviceName = null;

            // If the lookup throws, address or name stays null and the device is treated as
            // unknown below.
            try {
                deviceAddress = connection.getRemoteAddress();
                deviceName = BluetoothController.getHardware().getDevice(deviceAddress).getDisplayName(true);
            }
            catch (Throwable ignored) {
            }

            int trusted = -1;
            if (deviceAddress != null) {
                trusted = deviceBank.getInt(deviceAddress, -1);
            }

            // A remembered choice answers at once, without a prompt.
            if (trusted != -1) {
                return (trusted == 1);
            }

            String dialogTitle = null;
            // Picks "name (address)", the address alone, or the generic unknown string. deviceName
            // is reassigned so the message always has a name to show.
            if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceAddress)) {
                dialogTitle = deviceName + " (" + deviceAddress + ")";
            }
            else if (!TextUtils.isEmpty(deviceAddress)) {
                dialogTitle = deviceName = deviceAddress;
            }
            else {
                dialogTitle = deviceName = ResourceUtils.getString(R.string.common_unknown);
            }

            // The name is HTML-escaped and newlines become <br> because the message is rendered
            // with Html.fromHtml.
            final String dialogMessage = String.format(ResourceUtils.getString(R.string.prompt_opp_message), TextUtils.htmlEncode(deviceName)).replaceAll("\n", "<br>");

            // Register OPP server state and start prompt activity dialog
            final OppTransferFlag transferFlag = new OppTransferFlag();
            // This one number identifies the prompt everywhere: table key, PendingIntent request
            // code, activity extra, notification id, and the allow and deny actions.
            final int serverHash = transferFlag.hashCode();
            pendingPrompts.put(serverHash, transferFlag);

            final Intent intent = new Intent(context, OPP_ActivityPrompt.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("server_hid", serverHash);
            intent.putExtra("device_mac", deviceAddress);
            final PendingIntent pendingPrompt = PendingIntent.getActivity(context, serverHash, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            final NotifyStyle style = NotifyStyle.Safe;
            final Notification notification = new Notification.Builder(context)
                    .setContentIntent(pendingPrompt)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(style.getSmallIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.bt_opp))
                    .setColor(style.getColor())
                    .setContentTitle(dialogTitle)
                    .setTicker(ResourceUtils.getString(R.string.prompt_opp_title))
                    .setContentText(ResourceUtils.getString(R.string.prompt_xxx_alert))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setStyle(new Notification.BigTextStyle().bigText(Html.fromHtml(dialogMessage)))
                    .addAction(R.drawable.action_ok, context.getString(R.string.common_allow), SecurityBroadcastReceiver.createAction(context, serverHash, true, false))
                    .addAction(R.drawable.action_ko, context.getString(R.string.common_deny), SecurityBroadcastReceiver.createAction(context, serverHash, false, false))
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();

            // Show prompt notification panel and wait for the result
            NotificationHelper.show(context, serverHash, notification);
            // Waits on the flag within the 30 s limit. Afterwards the notification and table entry
            // are removed whatever the outcome.
            transferFlag.waitFor(30000); // 30 secs
            NotificationHelper.cancel(context, serverHash);
            pendingPrompts.remove(Integer.valueOf(serverHash));

            // Update trusted choice
            if (deviceAddress != null && transferFlag.isFinished()) {
                try {
                    final SharedPreferences.Editor editor = deviceBank.edit();
                    editor.putInt(deviceAddress, ((transferFlag.isAccepted()) ? 1 : 0));
                    editor.commit();
                }
                catch (Throwable ignored) {
                }
            }
            return transferFlag.isAccepted();
        }
        return super.askUserAuthorization(digestChallenge);
    }

    @Override
    protected final int handleConnect(PacketReader request, PacketWriter reply) {
        // An unauthorized peer gets 0xC0. Otherwise any transfer left over is ended before
        // replying 0xA0.
        if (!isAuthorized()) {
            return 0xC0; // BAD_REQUEST
        }
        endTransfer();
        return 0xA0; // HTTP_OK
    }

    @Override
    protected final int handleDisconnect(PacketReader request, PacketWriter reply) {
        endTransfer();
        return super.handleDisconnect(request, reply);
    }

    @Override
    protected final int handleAbort(PacketReader request, PacketWriter reply, boolean finalBit) {
        // The partly written file is closed and, if access was granted, reported before the
        // not-implemented reply.
        endTransfer();
        return 0xD1; // HTTP_NOTIMPLEMENTED
    }

    @Override
    protected final int handlePut(PacketReader request, PacketWriter reply, boolean finalBit) {
        if (!isAuthorized()) {
            return 0xC0; // BAD_REQUEST
        }

        int result = 0xD0; // HTTP_INTERNAL_ERROR
        try {
            // Check if we are already receiving data
            if (hasAccess(AccessState.PUT)) {
                if (isTransferring()) {
                    Header header = ObexHeaderFinder.find(request, 0x48);
                    if (header == null) {
                        header = ObexHeaderFinder.find(request, 0x49);
                    }
                    if (header != null) {
                        header.writeTo(transfer.outputStream);
                        transfer.bytes += header.getLength();
                    }
                    result = (finalBit) ? 0xA0 : 0x90; // 0xA0 -> HTTP_OK, 0x90 -> HTTP_CONTINUE
                }
            }
            else {
                // Allocate a new transfer object
                if (transfer == null) {
                    transfer = new TransferItem(AccessState.PUT);
                }

                // Read packet headers and options
                while (request.hasHeader() == true) {
                    Header header = request.readHeader();
                    if (header != null) {
                        switch (header.getId()) {
                            case 0x05: {
                                String path = header.getString();
                                // The 0x05 string header carries the encoded target folder. An
                                // invalid one becomes null, and the share folder is used instead.
                                transfer.folder = resolveEncodedPath(path);
                            }
                            break;

                            case 0x42: {
                                transfer.type = header.getBytes();
                            }
                            break;

                            case 0xC3: {
                                transfer.length = header.getInt();
                            }
                            break;

                            case 0x44: {
                                transfer.time = header.getBytes();
                            }
                            break;

                            case 0x01: {
                                transfer.name = header.getString();
                            }
                            break;

                            case 0x48:
                            case 0x49: {
                                // The first body header opens the file, writes its data and grants
                                // PUT access, which sends later packets to the append branch
                                // above.
                                openNewFile();
                                header.writeTo(transfer.outputStream);
                                transfer.bytes += header.getLength();

                                // Success
                                setAccess(AccessState.PUT);
                            }
                            break;

                            // Ignored headers
                            default: {
                            }
                            break;
                        }
                    }
                }
                result = (finalBit) ? 0xA0 : 0x90; // 0xA0 -> HTTP_OK, 0x90 -> HTTP_CONTINUE
            }
        }
        catch (Throwable t) {
            // Any failure, such as a missing name or a failed write, replies 0xD0.
            result = 0xD0; // 0xD0 -> HTTP_INTERNALERROR
        }

        // The final packet ends the transfer whether it succeeded or not.
        if (finalBit) {
            endTransfer();
        }
        return result;
    }

    @Override
    protected final byte[] getDirectoryListing() {
        return null; // Directory listing not supported
    }

    @Override
    protected final int handleUnsupported(PacketReader packet, PacketWriter reply, boolean access, boolean finalBit) {
        // Every other OBEX operation is refused with this same code.
        return 0xD1; // HTTP_NOTIMPLEMENTED
    }

}
