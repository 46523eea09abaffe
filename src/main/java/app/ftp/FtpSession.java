/*
 * Serves a Bluetooth OBEX folder-browsing session limited to one configured root folder: clients
 * list folders, download and upload files, delete entries, and move between or create subfolders.
 * Each GET or PUT is spread over several request packets, so the handlers keep one TransferItem
 * plus the server's access state between calls. The transfer is opened on the first packet that
 * has what it needs, fed or drained on later packets, and released by closeTransfer on the last
 * packet, on abort, on disconnect or on any error. Every path a client names is checked against
 * the canonical root before it is used. When confirmation is enabled, acceptConnection blocks
 * until the user answers a notification or uses a remembered per-device answer, which may also
 * make the session read-only.
 */
package app.ftp;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import app.bluetooth2.BluetoothController;
import app.bluetooth2.BtConnection;
import app.filesystem.FilePath;
import app.notification.NotificationHelper;
import app.support.ResourceUtils;
import app.transfer.TransferItem;
import app.transfer.TransferListener;
import app.transfer.NotificationActivity.NotifyStyle;

import it.medieval.blueftp.Settings2;
import it.medieval.blueftp.R;
import it.medieval.blueftp.bluetooth_servers.SecurityBroadcastReceiver;
import it.medieval.blueftp.bluetooth_servers.ftp_server.FTP_ActivityPrompt;
import it.medieval.library.bt_api.obex.OBEX_Utils;
import it.medieval.library.io.ByteArrayOutputStreamEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import obex.Header;
import obex.ObexHeaderFinder;
import obex.PacketReader;
import obex.PacketWriter;
import obex.server.ObexServer;
import util.HexUtils;
import util.LastModifiedFileOutputStream;

/**
 * OBEX folder-browsing server confined to the configured root. In the transfer item, time holds
 * the time header on PUT and the timestamp string on GET.
 */
public final class FtpSession extends ObexServer {

	private final Context context;
	private final BtConnection peer;
	/**
	 * Folder of the session relative to the configured root; empty means the client is at the
	 * root.
	 */
	private final FilePath currentDir;
	/**
	 * Remembered prompt answers, keyed by remote device address.
	 */
	private final SharedPreferences deviceBank;
	private final TransferListener listener;
	/**
	 * Non-null only while a GET or PUT is being gathered, run or cleaned up; its owner tells which
	 * operation it belongs to.
	 */
	private TransferItem transfer;
	/**
	 * Only ever set to true, so once a prompt or stored answer grants read-only access it lasts
	 * for the whole session.
	 */
	private boolean readOnly;

	private static final byte[] serviceUuid = HexUtils.hexToBytes("F9EC7BC4953C11D2984E525400DC9E09");
	/**
	 * Shared by all sessions: open prompts keyed by their state's hash code, so getPrompt can hand
	 * the same state to whatever records the user's answer.
	 */
	private static final Hashtable<Integer, FtpNotifyState> activePrompts = new Hashtable<Integer, FtpNotifyState>();

	public FtpSession(Context c, BtConnection peer, InputStream input, OutputStream output, TransferListener l) {
		super(input, output);
		this.context = c;
		this.peer = peer;
		this.currentDir = new FilePath();
		this.listener = l;
		this.deviceBank = c.getSharedPreferences("ftp_device_bank", Context.MODE_PRIVATE);
	}

	private final void closeTransfer() {
		// The listener hears only about transfers that reached the GET or PUT state, so requests
		// that failed before opening a file are not reported.
		if((this.listener != null) && ((this.transfer != null) && !isState(AccessState.NONE)))
			if(this.transfer.owner == AccessState.GET)
				this.listener.onFileSent(transfer.folder, transfer.name, transfer.type, transfer.time, transfer.bytes, transfer.length);
			else if(this.transfer.owner == AccessState.PUT)
				this.listener.onFileReceived(transfer.folder, transfer.name, transfer.type, transfer.time, transfer.bytes, transfer.length);
		// State is reset before the streams are closed, so the next request starts a new transfer
		// even if closing fails.
		setState(AccessState.NONE);
		if(this.transfer != null) {
			if(this.transfer.inputStream != null) {
				try {
					this.transfer.inputStream.close();
				} catch(Throwable t) {
				}
				this.transfer.inputStream = null;
			}
			if(this.transfer.outputStream != null) {
				try {
					// Flushing before close makes sure an upload's buffered bytes reach the file;
					// errors are swallowed so cleanup always finishes.
					this.transfer.outputStream.flush();
					this.transfer.outputStream.close();
				} catch(Throwable t) {
				}
				this.transfer.outputStream = null;
			}
			this.transfer = null;
		}
	}

	private final boolean startUpload() {
		int counter;
		String name;
		try {
			if(this.transfer.name == null)
				throw (new Exception("No name defined."));
			this.transfer.folder = getRootPath().toString();
			// Picks the first free name: if "a.txt" exists the loop tries "(1) a.txt", then "(2)
			// a.txt", and so on, so an upload never overwrites a file.
			for(counter = -1;;) {
				if(++counter <= 0)
					name = this.transfer.name;
				else
					name = "(" + Integer.toString(counter) + ") " + this.transfer.name;
				this.transfer.file = new File(this.transfer.folder, name);
				if(!this.transfer.file.exists())
					break;
			}
			// Checked after the name is chosen, so a name such as "../x" that resolves outside the
			// root is refused before anything is created.
			if(!isInsideRoot(this.transfer.file, false))
				throw (new Exception("Invalid name."));
			this.transfer.name = name;
			this.transfer.file.createNewFile();
			// The client's time header becomes the new file's modification time through
			// LastModifiedFileOutputStream.
			long ts = OBEX_Utils.parse(this.transfer.time);
			this.transfer.outputStream = new LastModifiedFileOutputStream(this.transfer.file, ts);
			// Bytes now counts what has been written, which onPut increases body by body.
			this.transfer.bytes = 0;
			return (true);
		} catch(Throwable t) {
		}
		return (false);
	}

	private final boolean buildFolderListing() {
		StringBuilder sb;
		File[] children;
		try {
			this.transfer.file = (this.transfer.name != null) ? new File(this.transfer.folder, this.transfer.name) : new File(this.transfer.folder);
			// The root itself may be listed, unlike a file download.
			if(!isInsideRoot(this.transfer.file, true))
				return (false);
			if(!this.transfer.file.exists() || !this.transfer.file.isDirectory())
				return (false);
			// A listing has no file date, so it is stamped with the current time.
			this.transfer.time = OBEX_Utils.convertBytes(System.currentTimeMillis());
			children = this.transfer.file.listFiles();
		} catch(Throwable t) {
			return (false);
		}
		sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		sb.append("<!DOCTYPE folder-listing SYSTEM \"obex-folder-listing.dtd\">\r\n");
		sb.append("<folder-listing version=\"1.0\">\r\n");
		// A parent entry is offered only below the root, so clients cannot go above it.
		if(!this.currentDir.isEmpty())
			sb.append("<parent-folder />\r\n");
		if(children != null) {
			for(File child : children) {
				long date = child.lastModified();
				if(child.isDirectory())
					sb.append("  <folder");
				else
					sb.append("  <file");
				// Names are HTML-encoded, so "a&b.txt" is written as name="a&amp;b.txt" and does
				// not break the XML.
				sb.append(" name=\"" + TextUtils.htmlEncode(child.getName()) + "\"");
				sb.append(" size=\"" + Long.toString(child.length()) + "\"");
				// A zero date means the time is unknown, so the modified attribute is left out.
				if(date != 0)
					sb.append(" modified=\"" + OBEX_Utils.convert(date) + "\"");
				sb.append(" user-perm=\"");
				sb.append(child.canRead() ? "R" : "");
				// A readable, writable child in a writable session gets user-perm="RWD"; in a
				// read-only session it gets only "R", which keeps clients from offering write or
				// delete.
				if(isReadOnly() || !child.canWrite())
					sb.append("");
				else
					sb.append("WD");
				sb.append("\"");
				sb.append(" />\r\n");
			}
		}
		sb.append("</folder-listing>");
		try {
			ByteArrayOutputStreamEx mb = new ByteArrayOutputStreamEx();
			mb.write(sb.toString().getBytes("UTF-8"));
			// The listing is served from memory, and bytes (left to send) and length (total) both
			// start at its UTF-8 size.
			this.transfer.inputStream = mb.getInputStream();
			this.transfer.bytes = mb.size();
			this.transfer.length = this.transfer.bytes;
			return (true);
		} catch(Throwable t) {
		}
		return (false);
	}

	private final FilePath getRootPath() {
		// Built new on every call from the configured root plus currentDir, so callers can append
		// a name to the result.
		FilePath ret = new FilePath(FtpSettings.getPath());
		ret.appendPath(this.currentDir);
		return (ret);
	}

	/**
	 * Both paths are made canonical, so ".." steps and links are resolved before the comparison.
	 * The target passes if it is the root (only when allowRoot is true) or if some ancestor is the
	 * root; for example, with root /r, /r/a/b passes, while /r/../x becomes /x and fails. Any
	 * error counts as outside.
	 */
	private final boolean isInsideRoot(File file, boolean allowRoot) {
		try {
			File base = new File(FtpSettings.getPath()).getCanonicalFile();
			File target = file.getCanonicalFile();
			if(target.equals(base))
				return (allowRoot);
			for(File f = target.getParentFile(); f != null; f = f.getParentFile())
				if(f.equals(base))
					return (true);
		} catch(Throwable t) {
		}
		return (false);
	}

	private final void deleteFile(File file) throws Exception {
		if(!file.delete())
			throw (new Exception("Can't delete file \"" + file.toString() + "\"."));
	}

	private final void deleteEntry(File entry) throws Exception {
		if(entry.isDirectory())
			deleteFolder(entry);
		else
			deleteFile(entry);
	}

	/**
	 * Deletes depth first, so a folder is removed only after all its entries; the first failure
	 * stops the walk with an exception.
	 */
	private final void deleteFolder(File folder) throws Exception {
		File[] entries = folder.listFiles();
		for(File entry : entries)
			deleteEntry(entry);
		if(!folder.delete())
			throw (new Exception("Can't delete folder \"" + folder.toString() + "\"."));
	}

	private final boolean pathExists(FilePath path) {
		return (fileExists(path.toString()));
	}

	private final boolean fileExists(String file) {
		try {
			return (new File(file).exists());
		} catch(Throwable t) {
		}
		return (false);
	}

	public static final FtpNotifyState getPrompt(int hid) {
		return (activePrompts.get(hid));
	}

	public static final boolean isFolderListing(byte[] target) {
		// trim() also drops trailing NUL characters, so a type header ending in a zero byte still
		// matches the folder-listing type.
		String value = (target != null) ? (new String(target).trim()) : null;
		return ("x-obex/folder-listing".equalsIgnoreCase(value));
	}

	private final boolean isReadOnly() {
		return (this.readOnly);
	}

	private final int sendData(PacketWriter output, boolean firstTime) {
		final int CONTINUE = 0x90, SUCCESS = 0xa0, INTERNAL_SERVER_ERROR = 0xd0;
		if((this.transfer == null) || (this.transfer.inputStream == null))
			return (INTERNAL_SERVER_ERROR);
		try {
			// Name and length headers go only in the first response of a GET.
			if(firstTime) {
				// 0x01: name, 0xc3: length
				if(this.transfer.name != null)
					output.writeString(0x01, this.transfer.name);
				if(this.transfer.bytes > 0)
					output.writeInt(0xc3, (int) this.transfer.bytes);
			}
			long size = this.transfer.bytes;
			long remaining = output.getRemaining();
			// With nothing left to send the transfer is complete; with no room left in the packet
			// the client is told to continue.
			if((size <= 0) || (remaining <= 0))
				return ((size > 0) ? CONTINUE : SUCCESS);
			// 0x49: end of body, 0x48: body
			int header = (size <= remaining) ? 0x49 : 0x48;
			// Bytes drops by the amount writeStream reports as written, so a later call resumes
			// where this one stopped.
			this.transfer.bytes -= output.writeStream(header, this.transfer.inputStream);
			return ((this.transfer.bytes > 0) ? CONTINUE : SUCCESS);
		} catch(Throwable t) {
			closeTransfer();
		}
		return (INTERNAL_SERVER_ERROR);
	}

	private final boolean openForGet() {
		try {
			this.transfer.file = (this.transfer.name != null) ? new File(this.transfer.folder, this.transfer.name) : new File(this.transfer.folder);
			// Unlike a listing, the root itself cannot be downloaded as a file.
			if(!isInsideRoot(this.transfer.file, false))
				throw (new Exception());
			if(!this.transfer.file.exists())
				throw (new Exception());
			this.transfer.bytes = this.transfer.file.length();
			this.transfer.length = this.transfer.bytes;
			this.transfer.inputStream = new FileInputStream(transfer.file);
			// For a GET, time holds the file's modification time as an OBEX time string.
			this.transfer.time = OBEX_Utils.convertBytes(this.transfer.file.lastModified());
			return (true);
		} catch(Throwable t) {
		}
		return (false);
	}

	@Override
	protected final int onAbort(PacketReader input, PacketWriter output) {
		// abort
		final int BAD_REQUEST = 0xc0, SUCCESS = 0xa0;
		if(!isConnected())
			return (BAD_REQUEST);
		closeTransfer();
		return (SUCCESS);
	}

	@Override
	protected final int onDisconnect(PacketReader input, PacketWriter output) {
		// disconnect
		closeTransfer();
		return (super.onDisconnect(input, output));
	}

	@Override
	protected final int onGet(PacketReader input, PacketWriter output, boolean isHead) {
		final int CONTINUE = 0x90, BAD_REQUEST = 0xc0, NOT_FOUND = 0xc4, CONFLICT = 0xc9;
		// get
		boolean beginPhase;
		Header header;
		if(!isConnected())
			return (BAD_REQUEST);
		// A GET cannot start while a PUT is running; the other transfer is dropped and the client
		// gets CONFLICT.
		if(isState(AccessState.PUT) || ((this.transfer != null) && (this.transfer.owner != AccessState.GET))) {
			closeTransfer();
			return (CONFLICT);
		}
		// The state stays NONE until the file or listing is opened, so the packets before that all
		// count as begin phase and add headers to the same kept transfer.
		beginPhase = isState(AccessState.NONE);
		if(beginPhase) {
			if(this.transfer == null)
				this.transfer = new TransferItem(AccessState.GET);
			try {
				while(input.hasHeader()) {
					header = input.readHeader();
					if(header == null)
						continue;
					switch(header.getId()) {
						case(0x01): {
							// name
							this.transfer.name = header.getString();
							break;
						}
						case(0x42): {
							// type
							this.transfer.type = header.getBytes();
							break;
						}
					}
				}
			} catch(Throwable t) {
			}
			// Until the request is flagged complete, headers are only collected and the client is
			// asked for more.
			if(!isHead)
				return (CONTINUE);
			this.transfer.folder = getRootPath().toString();
			if(isFolderListing(this.transfer.type)) {
				if(!buildFolderListing()) {
					closeTransfer();
					return (NOT_FOUND);
				}
			} else if(!openForGet()) {
				closeTransfer();
				return (NOT_FOUND);
			}
			setState(AccessState.GET);
		}
		// The first data packet also carries the name and length headers; any result other than
		// CONTINUE ends the transfer.
		int result = sendData(output, beginPhase);
		if(result != CONTINUE)
			closeTransfer();
		return (result);
	}

	@Override
	protected final int onPut(PacketReader input, PacketWriter output, boolean isTail) {
		final int CONTINUE = 0x90, SUCCESS = 0xa0, BAD_REQUEST = 0xc0, UNAUTHORIZED = 0xc1, FORBIDDEN = 0xc3;
		final int NOT_FOUND = 0xc4, CONFLICT = 0xc9, INTERNAL_SERVER_ERROR = 0xd0, NOT_IMPLEMENTED = 0xd1;
		// put
		boolean beginPhase;
		Header header;
		if(!isConnected())
			return (BAD_REQUEST);
		if(isState(AccessState.GET) || ((this.transfer != null) && (this.transfer.owner != AccessState.PUT))) {
			closeTransfer();
			return (CONFLICT);
		}
		// A read-only session refuses all uploads and deletions before any header is read.
		if(isReadOnly())
			return (FORBIDDEN);
		beginPhase = isState(AccessState.NONE);
		if(beginPhase) {
			if(transfer == null)
				transfer = new TransferItem(AccessState.PUT);
			try {
				while(input.hasHeader()) {
					header = input.readHeader();
					if(header == null)
						continue;
					switch(header.getId()) {
						case(0x01): {
							// name
							this.transfer.name = header.getString();
							break;
						}
						case(0x42): {
							// type
							this.transfer.type = header.getBytes();
							break;
						}
						case(0x44): {
							// time
							this.transfer.time = header.getBytes();
							break;
						}
						case(0xc3): {
							// length
							this.transfer.length = header.getInt();
							break;
						}
					}
				}
			} catch(Throwable t) {
			}
		}
		// ricezione dati
		try {
			// A body header is looked up first, then an end-of-body header; either one carries
			// data for the file.
			header = ObexHeaderFinder.find(input, 0x48);
			if(header == null)
				header = ObexHeaderFinder.find(input, 0x49);
		} catch(Throwable t) {
			closeTransfer();
			return (INTERNAL_SERVER_ERROR);
		}
		boolean nameExists = (this.transfer != null) && (this.transfer.name != null) && (this.transfer.name.length() > 0);
		// nessun body: cancellazione del file o richiesta non gestita
		if((header == null) && (isTail || !nameExists)) {
			if(!isTail || !nameExists)
				return (NOT_IMPLEMENTED);
			FilePath path = getRootPath();
			path.append(this.transfer.name);
			if(!pathExists(path)) {
				closeTransfer();
				return (NOT_FOUND);
			}
			// Existence is checked first, so a missing entry gives NOT_FOUND even when its path
			// would fall outside the root.
			if(!isInsideRoot(new File(path.toString()), false)) {
				closeTransfer();
				return (FORBIDDEN);
			}
			try {
				// Folders are deleted with their whole contents.
				deleteEntry(new File(path.toString()));
			} catch(Throwable t) {
				closeTransfer();
				return (UNAUTHORIZED);
			}
			closeTransfer();
			return (SUCCESS);
		}
		if(beginPhase) {
			// The file is created only when data arrives or the request goes on, so a bodiless
			// final request never creates an empty file.
			if(!startUpload()) {
				closeTransfer();
				return (INTERNAL_SERVER_ERROR);
			}
			setState(AccessState.PUT);
		}
		if(header != null)
			try {
				header.writeTo(this.transfer.outputStream);
				// Bytes counts what was received, which the listener gets in closeTransfer.
				this.transfer.bytes += header.getLength();
			} catch(Throwable t) {
				closeTransfer();
				return (INTERNAL_SERVER_ERROR);
			}
		// The final packet closes and reports the upload.
		if(isTail)
			closeTransfer();
		return ((!isTail) ? CONTINUE : SUCCESS);
	}

	@Override
	protected final int onSetPath(PacketReader input, PacketWriter output, boolean doUp, boolean doCreate) {
		final int SUCCESS = 0xa0, BAD_REQUEST = 0xc0, UNAUTHORIZED = 0xc1, FORBIDDEN = 0xc3, NOT_FOUND = 0xc4;
		final int CONFLICT = 0xc9, INTERNAL_SERVER_ERROR = 0xd0, NOT_IMPLEMENTED = 0xd1;
		// setpath
		if(!isConnected())
			return (BAD_REQUEST);
		// Folders cannot be changed while a transfer is pending; that transfer is dropped.
		if(!isState(AccessState.NONE) || (this.transfer != null)) {
			closeTransfer();
			return (CONFLICT);
		}
		Header header;
		String name = null;
		try {
			header = ObexHeaderFinder.find(input, 0x01);
			if(header != null)
				name = header.getString();
		} catch(Throwable t) {
			return (INTERNAL_SERVER_ERROR);
		}
		// Neither flag set: a name enters that subfolder, and no name or an empty one returns to
		// the root.
		if(!doUp && !doCreate) {
			if((name != null) && (name.length() > 0)) {
				FilePath path = getRootPath();
				path.append(name);
				if(!pathExists(path))
					return (NOT_FOUND);
				if(!isInsideRoot(new File(path.toString()), true))
					return (FORBIDDEN);
				this.currentDir.append(name);
				return (SUCCESS);
			}
			this.currentDir.clear();
			return (SUCCESS);
		} else if(doUp && !doCreate) {
			if(this.currentDir.isEmpty())
				return (UNAUTHORIZED);
			FilePath path = getRootPath();
			path.removeLastSegment();
			if(name != null)
				path.append(name);
			if(!pathExists(path))
				return (NOT_FOUND);
			if(!isInsideRoot(new File(path.toString()), true))
				return (FORBIDDEN);
			this.currentDir.removeLastSegment();
			if(name != null)
				this.currentDir.append(name);
			return (SUCCESS);
		} else if(!doUp && doCreate) {
			if(isReadOnly())
				return (FORBIDDEN);
			if((name != null) && (name.length() > 0)) {
				FilePath path = getRootPath();
				path.append(name);
				try {
					File file = new File(path.toString());
					if(!isInsideRoot(file, false))
						return (FORBIDDEN);
					if(!file.exists() && !file.mkdir())
						return (UNAUTHORIZED);
				} catch(Throwable t) {
					return (INTERNAL_SERVER_ERROR);
				}
				this.currentDir.append(name);
				return (SUCCESS);
			}
			return (UNAUTHORIZED);
		} else
			return (NOT_IMPLEMENTED);
	}

	@Override
	protected final byte[] getTargetUuid() {
		return (serviceUuid);
	}

	@Override
	protected final boolean acceptConnection(byte[] target) {
		// With confirmation off, the superclass decides alone.
		if(!Settings2.isFtpConfirmationEnabled())
			return (super.acceptConnection(target));
		String address = null;
		String deviceName = null;
		try {
			address = this.peer.getRemoteAddress();
			deviceName = BluetoothController.getHardware().getDevice(address).getDisplayName(true);
		} catch(Throwable t) {
		}
		// scelta memorizzata per il dispositivo: bit 1 = consentito, bit 2 = sola lettura
		final int defaults = (address != null) ? this.deviceBank.getInt(address, -1) : -1;
		// A stored value skips the prompt: 3 allows read-only, 1 allows full access, 0 denies, and
		// 2 denies while still marking the session read-only.
		if(defaults != -1) {
			if((defaults & 2) == 2)
				this.readOnly = true;
			return ((defaults & 1) == 1);
		}
		String display;
		// The title shows "name (address)" when both are known; otherwise the address or an
		// "unknown" string stands in for the name.
		if(!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(address))
			display = deviceName + " (" + address + ")";
		else {
			if(!TextUtils.isEmpty(address))
				deviceName = address;
			else
				deviceName = ResourceUtils.getString2(R.string.common_unknown);
			display = deviceName;
		}
		Spanned detailText = Html.fromHtml(String.format(ResourceUtils.getString2(R.string.prompt_ftp_message), TextUtils.htmlEncode(deviceName)).replaceAll("\n", "<br>"));
		FtpNotifyState notify = new FtpNotifyState();
		// The state's hash code ties the prompt together: it is the map key, the pending intent
		// request code, the notification id and the extras passed to the prompt activity and
		// action receiver.
		int hash = notify.hashCode();
		activePrompts.put(hash, notify);
		Intent user = new Intent(this.context, FTP_ActivityPrompt.class);
		user.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		user.putExtra("server_hid", hash);
		user.putExtra("device_mac", address);
		PendingIntent pending = PendingIntent.getActivity(context, hash, user, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(this.context)
			.setContentIntent(pending)
			.setWhen(System.currentTimeMillis())
			.setSmallIcon(NotifyStyle.Safe.getSmallIcon())
			.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.bt_ftp))
			.setColor(NotifyStyle.Safe.getColor())
			.setContentTitle(display)
			.setTicker(ResourceUtils.getString2(R.string.prompt_ftp_title))
			.setContentText(ResourceUtils.getString2(R.string.prompt_xxx_alert))
			.setAutoCancel(true)
			.setOnlyAlertOnce(true)
			.setStyle(new Notification.BigTextStyle().bigText(detailText))
			.addAction(R.drawable.action_ok, this.context.getString(R.string.common_allow), SecurityBroadcastReceiver.createActionIntent(context, hash, true, false))
			.addAction(R.drawable.action_ro, this.context.getString(R.string.common_allow_ro), SecurityBroadcastReceiver.createActionIntent(context, hash, true, true))
			.addAction(R.drawable.action_ko, this.context.getString(R.string.common_deny), SecurityBroadcastReceiver.createActionIntent(context, hash, false, false))
			.setPriority(Notification.PRIORITY_MAX)
			.build();
		NotificationHelper.show(this.context, hash, notification);
		// Blocks this session's thread on the prompt state, passing 30000 as the wait limit.
		notify.waitFor(30000);
		NotificationHelper.cancel(this.context, hash);
		activePrompts.remove(hash);
		if(notify.isReadOnly())
			this.readOnly = true;
		// An answer is remembered only when the prompt finished and the device address is known,
		// so an unanswered prompt is asked again next time.
		if((address != null) && notify.isFinished())
			try {
				SharedPreferences.Editor editor = this.deviceBank.edit();
				editor.putInt(address, (notify.isAllowed() ? 1 : 0) | (notify.isReadOnly() ? 2 : 0));
				editor.commit();
			} catch(Throwable t) {
			}
		// If no answer was given, the allowed flag keeps its default of false, so the connection
		// is refused.
		return (notify.isAllowed());
	}
}
