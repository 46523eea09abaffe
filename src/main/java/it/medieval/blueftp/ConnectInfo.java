/*
 * Gathers the state of a connection attempt to one remote device: the candidate RFCOMM ports and,
 * once connected, the socket and GOEP client. The port checks skip entries marked fixed.
 */
package it.medieval.blueftp;

import it.medieval.library.bt_api.BluetoothUtils;
import it.medieval.library.bt_api.IRemoteDevice;
import it.medieval.library.bt_api.IRfcommClientSocket;
import it.medieval.library.bt_api.obex_clients.FTP_Client;
import it.medieval.library.bt_api.obex_clients.GOEP_Client;

import java.util.Vector;

public final class ConnectInfo
{
	public ConnectInfo(IRemoteDevice device)
	{
		this.device = device;
		this.ports = new Vector<ConnectPort>();
	}
	
	public final boolean isFTP()
	{
		return (this.goep_client instanceof FTP_Client);
	}

	/**
	 * An empty port list, or one holding only fixed ports, also returns true.
	 */
	public final boolean areAllPortsUnreachable()
	{
		for(ConnectPort cp : this.ports) {
			// -2 marks a port that could not be reached
			if(!cp.fixed && cp.port != -2)
				return false;
		}
		
		return true;
	}
	
	public final boolean areAllPortsInvalid()
	{
		for(ConnectPort cp : this.ports) {
			// Returns false as soon as one non-fixed port holds a valid RFCOMM channel number.
			if(!cp.fixed && BluetoothUtils.validRFCOMMChannel(cp.port))
				return false;
		}
		
		return true;
	}
	
	public final IRemoteDevice device;
	public final Vector<ConnectPort> ports;
	public IRfcommClientSocket socket;
	public GOEP_Client goep_client;
}
