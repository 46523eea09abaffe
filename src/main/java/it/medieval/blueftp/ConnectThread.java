/*
 * Runs a blocking connect on its own thread: a GOEP client connect over the socket when a client
 * is given, otherwise a plain socket connect. The outcome goes into atomic fields, then notify on
 * this thread object wakes a waiter. The static helper builds an ordering of RFCOMM channels 1 to
 * 30.
 */
package it.medieval.blueftp;

import it.medieval.library.bt_api.BluetoothUtils;
import it.medieval.library.bt_api.IRfcommClientSocket;
import it.medieval.library.bt_api.obex_clients.GOEP_Client;

import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class ConnectThread extends Thread
{
	public ConnectThread(IRfcommClientSocket parm_socket, GOEP_Client parm_client)
	{
		this.socket = parm_socket;
		this.client = parm_client;
		this.ret = new AtomicBoolean();
		this.pass = new AtomicBoolean();
		this.err = new AtomicReference<Throwable>();
	}
	
	@Override
	public final void run()
	{
		final boolean rval;
		
		// With a null socket pass and ret stay false, but notify still runs so a waiter wakes up.
		if(this.socket != null) {
			try {
				if(this.client != null) {
					this.client.connect(this.socket);
					rval = this.client.isConnected();
				} else {
					rval = this.socket.connect();
				}
				
				// pass tells a finished attempt, even a failed one, apart from one that never ran;
				// err holds the failure cause.
				this.pass.set(true);
				this.ret.set(rval);
				this.err.set(null);
			} catch(Throwable t) {
				this.pass.set(true);
				this.ret.set(false);
				this.err.set(t);
			}
		}
		
		// A waiter must wait on this same ConnectThread object to be woken.
		synchronized(this) { notify(); }
	}
	
	private final IRfcommClientSocket socket;
	private final GOEP_Client client;
	
	public final AtomicBoolean ret;
	public final AtomicBoolean pass;
	public final AtomicReference<Throwable> err;
	
	//
	// static methods
	//
	
	public static final void randomizeRFCOMMPorts(Vector<ConnectPort> dest, Vector<ConnectPort> priority)
	{
		final ArrayList<Integer> al;
		int counter, port_no, current_port;
		
		// Channels 1 to 30 form the pool. Each priority entry with a valid channel still in the
		// pool is appended in order and removed from the pool; the rest follow in random order.
		// Example: priority ports 3 and 3 append channel 3 once, the second removal fails, and 29
		// random channels follow, 30 in all.
		counter = 30;
		al = new ArrayList<Integer>();
		for(int i = 1; i <= counter; i++)
			al.add(i);
		
		if(priority != null) {
			for(int i = 0; i < priority.size(); i++) {
				current_port = priority.get(i).port;
				if(BluetoothUtils.validRFCOMMChannel(current_port) && al.remove(new Integer(current_port))) {
					dest.add(priority.get(i));
					counter--;
				}
			}
		}
		
		final Random rnd = new Random();
		while(counter-- > 0) {
			// counter always equals the pool size here, so the loop drains the pool; the remainder
			// lies between -(size-1) and size-1, and abs keeps the index in range.
			port_no = al.remove(Math.abs(rnd.nextInt() % al.size())).intValue();
			dest.add(new ConnectPort(null, port_no, false));
		}
	}
}
