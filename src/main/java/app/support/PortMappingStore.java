/*
 * Remembers a port number for each pair of Bluetooth device and service UUID in a private
 * SharedPreferences file. The preferences object is static and shared by all instances; the first
 * constructor opens it under the lock, and later ones reuse it. getPort and putPort build the key
 * with makeKey and then read or write under the same lock, swallowing any failure.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import app.bluetooth2.BluetoothDevice;

/**
 * Stores ports per device address and service UUID.
 */
public final class PortMappingStore {
    private static SharedPreferences   prefs;
    private static final Object        lock = new Object();

    public PortMappingStore(final Context ctx) {
        synchronized (lock) {
            if (prefs == null) {
                try {
                    prefs = ctx.getSharedPreferences("port-mapping", Context.MODE_PRIVATE);
                } catch (final Throwable t) {}
            }
        }
    }

    public final boolean isAvailable() {
        return true;
    }

    public final void close() {
        /** nothing to release **/
    }

    /**
     * Builds the key "address@uuid" in lower case.
     */
    private static final String makeKey(final BluetoothDevice device, final UUID uuid) {
        try {
            // Lower-casing both parts makes the key case-insensitive. A null device, address or
            // uuid throws here and yields null, which callers treat as no key.
            return device.getAddress().toLowerCase() + "@" + uuid.toString().toLowerCase();
        } catch (final Throwable t) {}
        return null;
    }

    public final int getPort(final BluetoothDevice device, final UUID uuid) {
        int rv = -1;
        final String key = makeKey(device, uuid);
        if (key != null) {
            try {
                synchronized (lock) {
                    // Returns -1 both for a pair never stored and for any failure, including
                    // preferences that were never opened.
                    rv = prefs.getInt(key, -1);
                }
            } catch (final Throwable t) {}
        }
        return rv;
    }

    public final boolean putPort(final BluetoothDevice device, final UUID uuid, final int port) {
        final String key = makeKey(device, uuid);
        if (key != null) {
            try {
                synchronized (lock) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(key, port);
                    // apply writes asynchronously, so a true result means the edit was queued, not
                    // that it reached storage.
                    editor.apply();
                }
                return true;
            } catch (final Throwable t) {}
        }
        return false;
    }

}
