/*
 * Registers and removes Bluetooth SDP service records by running the sdptool program, through su
 * when su exists, and remembers which UUID each successful registration produced. A UUID matching
 * OPP or FTP picks a fixed record handle and service name. The private overloads build the sdptool
 * command line, wait for the process, and update the handle-to-UUID table only when the exit code
 * is 0. Handles go to callers as ints and back to sdptool as "0x"-prefixed hex text, so
 * unregisterService must receive the value that registerService returned. A single shared instance
 * comes from getInstance.
 */
package it.medieval.library.bt_api.standard;

import it.medieval.library.bt_api.ISDPManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/*package*/ final class SDP_Manager implements ISDPManager {
	/**
	 * Fixed sdptool record handles; the hex digits after "0x" are parsed back into the int handle
	 * callers see, so "0x20001" gives 131073.
	 */
	private static final String H_FTP = "0x20001"; //$NON-NLS-1$ 
	private static final String H_OPP = "0x20002"; //$NON-NLS-1$
	/**
	 * Service names passed as the last sdptool add argument, each paired with the handle of the
	 * same type.
	 */
	private static final String S_FTP = "FTP"; //$NON-NLS-1$
	private static final String S_OPP = "OPUSH"; //$NON-NLS-1$
	private static final String CUSER = null;
	
	private static SDP_Manager instance = null;
	/**
	 * Directories searched in this order by getCMD; the first one that holds the program wins.
	 */
	private static final String[] CMD_PATH = new String[] { "/system/bin/", "/system/xbin/", "/data/bin/" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	private static enum Type { FTP, OPP };
	
	/**
	 * Maps each handle from a successful sdptool run to its UUID; registering the same type again
	 * overwrites the entry under its fixed handle.
	 */
	private final Hashtable<Integer, UUID> registered = new Hashtable<Integer, UUID>();
	
	public static final synchronized SDP_Manager getInstance() {
		if (instance == null)
			instance = new SDP_Manager();
		
		return instance;
	}
    
	@Override
	public final int registerService(final String name, final UUID uuid, final int port) throws Throwable {
		// Only the OPP and FTP UUIDs can be registered; null or any other UUID returns -1 without
		// running anything.
		if (uuid != null) {
			if (uuid.equals(OPP)) {
				return registerService(Type.OPP, uuid, port);
			} else if (uuid.equals(FTP)) {
				return registerService(Type.FTP, uuid, port);
			}
		}
		
		return -1;
	}
	
	@Override
	public final void unregisterService(final int handle) throws Throwable {
		if (handle != -1) {
			// Rebuilds the sdptool handle text from the int, so 131073 becomes "0x20001", the same
			// form used at registration.
			unregisterService( ( "0x" + Integer.toHexString(handle) ) , handle); //$NON-NLS-1$ 
		}
	}
	
	@Override
	public final UUID[] getRegisteredUUIDs() {
		return registered.values().toArray(new UUID[0]);
	}
	
	@Override
	public final boolean isRegistered(final UUID uuid) {
		return registered.containsValue(uuid);
	}
	
	@Override
	public final boolean isRegistered(final UUID uuid, final boolean registeredBySystem) {
		if (uuid != null) {
			// The sign of the handle decides which side an entry counts for: negative handles
			// count for registeredBySystem, zero or positive ones otherwise.
			for (Map.Entry<Integer, UUID> e : registered.entrySet()) {
				if (uuid.equals(e.getValue())) {
					if (registeredBySystem) {
						// handle < 0
						if (e.getKey().intValue() < 0) {
							return true;
						}
					} else {
						// handle >= 0
						if (e.getKey().intValue() >= 0) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
    // -----------------------------------------------------------------------------------------------------------
	// PRIVATE
	// -----------------------------------------------------------------------------------------------------------
	
	private SDP_Manager() {
	}

	private final int registerService(final Type type, final UUID uuid, final int port) {
		if (type == null) {
			return -1;
		}
		
		// su is optional, but without sdptool nothing can be registered.
		final String cmd_su = getCMD("su"); // $NON-NLS-1 //$NON-NLS-1$
		final String cmd_sdptool = getCMD("sdptool"); // $NON-NLS-1 //$NON-NLS-1$
		if (cmd_sdptool == null) {
			return -1;
		}
		
		String sdptool_name = null;
		String sdptool_handle = null;
		switch (type) {
		case FTP:
			sdptool_name = S_FTP;
			sdptool_handle = H_FTP;
			break;
		case OPP:
			sdptool_name = S_OPP;
			sdptool_handle = H_OPP;
			break;
		}
		
		try {
			final String parm_sdp = ( cmd_sdptool + " add --handle=" + sdptool_handle + " --channel=" + Integer.toString(port) + " " + sdptool_name ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			final ProcessBuilder proc_builder;
			// With su, the whole command line goes to su -c as one argument; without su, the line
			// is split on spaces into the program and its options.
			if (cmd_su != null) {
				if (CUSER != null) {
					proc_builder = new ProcessBuilder(cmd_su, "-c", parm_sdp, CUSER); //$NON-NLS-1$
				} else {
					proc_builder = new ProcessBuilder(cmd_su, "-c", parm_sdp); //$NON-NLS-1$
				}
			} else {
				// Without su the command line is split into the program and its options.
				proc_builder = new ProcessBuilder(parm_sdp.split(" ")); //$NON-NLS-1$
			}
			
			final Process proc = proc_builder.start();
			// Blocks until sdptool exits; only exit code 0 records the handle, while any other
			// code or any exception gives -1.
			final int ret = proc.waitFor();
			if (ret == 0) {
				final int int_handle = Integer.valueOf(sdptool_handle.substring(2), 16);
				registered.put(int_handle, uuid);
				return int_handle;
			}
			
		} catch (Throwable t) {
			// ignore any error
		}
		
		return -1;
	}
	
	private final boolean unregisterService(final String handle, final int int_handle) {
		if (handle == null) {
			return false;
		}
		
		final String cmd_su = getCMD("su"); // $NON-NLS-1 //$NON-NLS-1$
		final String cmd_sdptool = getCMD("sdptool"); // $NON-NLS-1 //$NON-NLS-1$
		if (cmd_sdptool == null) {
			return false;
		}
		
		boolean result = false;
		
		try {
			final String parm_sdp = ( cmd_sdptool + " del " + handle ); //$NON-NLS-1$ //$NON-NLS-2$
			final ProcessBuilder proc_builder;
			if (cmd_su != null) {
				if (CUSER != null) {
					proc_builder = new ProcessBuilder(cmd_su, "-c", parm_sdp, CUSER); //$NON-NLS-1$
				} else {
					proc_builder = new ProcessBuilder(cmd_su, "-c", parm_sdp); //$NON-NLS-1$
				}
			} else {
				proc_builder = new ProcessBuilder(parm_sdp.split(" ")); //$NON-NLS-1$
			}
			
			final Process proc = proc_builder.start();
			final int ret = proc.waitFor();
			// The table entry is removed only when sdptool del succeeds, so a failed removal
			// leaves the UUID reported as registered.
			if (ret == 0) {
				registered.remove(Integer.valueOf(int_handle));
			}
			result = (ret == 0);
			
		} catch (Throwable t) {
			// ignore any error
		}
		
		return result;		
	}	
	
	/**
	 * Returns the full path of the first existing file named command under CMD_PATH, or null when
	 * none exists or command is null.
	 */
	private static final String getCMD(final String command) {
		if (command != null) {
			for (String p : CMD_PATH) {
				final String cmd = (p + command);
				try {
					if ((new File(cmd)).exists()) {
						return cmd;
					}
				} catch (Throwable t) {
					// ignore any error
				}
			}
		}
		
		return null;
	}
}
