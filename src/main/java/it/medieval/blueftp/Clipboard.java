/*
 * Process-wide clipboard that keeps, for each client id, a file listing and a cut or copy mode in
 * two static maps. Every method is synchronized on the class, so threads see data and mode updated
 * together.
 */
package it.medieval.blueftp;

import it.medieval.library.file.FileListing;

import java.util.HashMap;

public final class Clipboard
{
	public enum Mode
	{
		NONE,
		CUT,
		COPY,
	}
	
	public static final synchronized FileListing getData(int client_id) { return Clipboard.data.get(client_id); }
	public static final synchronized void setData(int client_id, FileListing files) { Clipboard.data.put(client_id, files); }
	
	/**
	 * A client with no entry or a null entry reports NONE.
	 */
	public static final synchronized Mode getMode(int client_id) { final Mode m; return ((m = Clipboard.mode.get(client_id)) != null ? m : Mode.NONE); }
	public static final synchronized void setMode(int client_id, Mode mode) { Clipboard.mode.put(client_id, mode); }
	
	/**
	 * Storing both values under one lock means no reader sees new files paired with an old mode.
	 */
	public static final synchronized void set(int client_id, FileListing files, Mode mode) { Clipboard.data.put(client_id, files); Clipboard.mode.put(client_id, mode); }
	
	public static final synchronized boolean hasData(int client_id) { return (Clipboard.data.get(client_id) != null); }
	public static final synchronized boolean hasMode(int client_id) {
		final Mode m;
		return (((m = Clipboard.mode.get(client_id)) != null) && m != Mode.NONE);
	}
	
	/**
	 * Stores nulls rather than removing keys; getData then returns null and getMode NONE, as for
	 * an unknown client.
	 */
	public static final synchronized void clear(int client_id) { Clipboard.data.put(client_id, null); Clipboard.mode.put(client_id, null); }
	public static final synchronized void clearAll() { Clipboard.data.clear(); Clipboard.mode.clear(); }
	
	private static final HashMap<Integer, FileListing> data = new HashMap<Integer, FileListing>();
	private static final HashMap<Integer, Mode> mode = new HashMap<Integer, Mode>();
}
