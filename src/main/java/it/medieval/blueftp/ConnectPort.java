/*
 * Immutable candidate connection target: a service UUID that may be null, an RFCOMM port number
 * and a fixed flag.
 */
package it.medieval.blueftp;

import java.util.UUID;

public final class ConnectPort
{
	public ConnectPort(UUID uuid, int port, boolean fixed)
	{
		this.uuid = uuid;
		this.port = port;
		this.fixed = fixed;
	}
	
	public final UUID uuid;
	public final int port;
	public final boolean fixed;
}
