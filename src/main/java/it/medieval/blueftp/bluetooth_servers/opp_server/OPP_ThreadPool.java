/*
 * Runs the listening side of the Object Push service as a thread. The constructor creates an
 * RFCOMM server socket. run binds and listens on it, registers the service in SDP when needed,
 * then accepts clients in a loop and hands each one to a new OPP_Session kept in the sessions
 * vector. stopServer clears the run flag, closes the socket and stops every tracked session; the
 * accept loop then ends, and any SDP record this thread registered is removed. Bind or listen
 * failures show a message and stop the owning service.
 */
package it.medieval.blueftp.bluetooth_servers.opp_server;

import it.medieval.blueftp.Bugs;
import it.medieval.blueftp.LOG;
import it.medieval.blueftp.R;
import it.medieval.blueftp.Res;
import it.medieval.library.bt_api.ILocalDevice;
import it.medieval.library.bt_api.IRfcommClientSocket;
import it.medieval.library.bt_api.IRfcommServerSocket;
import it.medieval.library.bt_api.ISDPManager;

import java.util.Vector;

final class OPP_ThreadPool extends Thread
{
    private final ILocalDevice            bt;
    private final OPP_Service             context;
    private final IRfcommServerSocket     socket;
    private final Vector<OPP_Session>     sessions;
    
    /**
     * Read by the accept loop and written from stopServer on another thread, always through the
     * synchronized accessors.
     */
    private boolean                       run;
    
    /**
     * Timeout in milliseconds for accept when closing the socket cannot interrupt it, so the loop
     * re-checks the run flag at least every five seconds.
     */
    private static final int              ACCEPT_TIME   = 5000;
    /**
     * When socket creation fails with exactly this message, the error is swallowed and socket
     * stays null, so run only stops the service instead of the constructor throwing.
     */
    private static final String           BUG_ERIS_21   = "Invalid UUID Specified";
    private static final String           SERVICENAME   = "OBEX OPP";
    
    public OPP_ThreadPool(OPP_Service context, ILocalDevice localDevice) throws Throwable
    {
        IRfcommServerSocket temp_socket;
        
        this.bt                       = localDevice;
        this.context                  = context;
        this.sessions                 = new Vector<OPP_Session>();
        
        temp_socket = null;
        
        try
        {
            temp_socket = bt.createServerSocket(false, oppPort());
        }
        catch (Throwable error)
        {
            if (!error.getMessage().equals(BUG_ERIS_21))
                throw error;
        }
        
        // socket is final, so the result of the try block goes through a temporary first.
        socket = temp_socket;
    }
    
    public final synchronized boolean isRunning()
    {
        return run;
    }
    
    public final int getSessionCount()
    {
        return sessions.size();
    }
    
    public final void stopServer()
    {
        // The flag is cleared before the socket is closed, so a client that accept still returns
        // afterwards is closed instead of served.
        setRunning(false);
        
        try
        {
            socket.close();
        }
        catch (Throwable ex_ign)
        {
        }
        
        // A snapshot is iterated, since sessions may remove themselves while this loop runs.
        for (OPP_Session s : sessions.toArray(new OPP_Session[0]))
            s.stopSession();
        
        // Clearing after the loop also drops sessions that did not remove themselves through
        // removeSession.
        sessions.clear();
    }
    
    @Override
    public final void run()
    {
        if (socket != null)
        {
            /*
             * Bind.
             */
            try
            {
                socket.bind(bt);
            }
            catch (Throwable error)
            {
                context.showMex(R.string.opp_tp_bind, R.drawable.mbox_error, error);
                context.stopSelf();
                return;
            }
            
            /*
             * Listen.
             */
            try
            {
                // The backlog comes from the configuration; a malformed stored value throws here
                // and is reported as a listen failure.
                socket.listen(OPP_Configuration.getConcurrentConnections());
            }
            catch (Throwable error)
            {
                context.showMex(R.string.opp_tp_listen, R.drawable.mbox_error, error);
                context.stopSelf();
                return;
            }
            
            /*
             * Register into SDPD.
             */
            int     port;
            int     handle;
            String  mex;
            boolean register_sdp;
            
            handle = -1;
            // The default port is kept for the start message in case registration is skipped.
            port   = oppPort();
            
            // Before Eclair the service is always registered; from Eclair on, only when the system
            // has not already registered OPP.
            if ( Bugs.isBeforeEclair() || 
                 !bt.getSDPManager().isRegistered(ISDPManager.OPP, true))
                register_sdp = true;
            else
                register_sdp = false;
            
            if (register_sdp)
            {
                try
                {
                    // The port actually bound is read back from the socket and used both for SDP
                    // and for the start message.
                    port   = socket.getPort();
                    handle = bt.getSDPManager().registerService(SERVICENAME, ISDPManager.OPP, port);
                    
                    LOG.I("OPP registered into SDPD: [in] port = " + Integer.toString(port) + ", [out] handle = " + Integer.toString(handle));
                }
                catch (Throwable error)
                {
                    LOG.E("OPP registered into SDPD: " + error.toString());
                }
            }
            else
            {
                LOG.W("OPP registered into SDPD: not called because OPP UUID is present inside 'android.bluetooth.BluetoothUuid.RESERVED_UUIDS' member");
            }
            
            /*
             * Show message.
             */
            mex = String.format(Res.getString(R.string.opp_tp_started), Integer.valueOf(port));
            
            // Registration was tried but gave no handle, so the message adds a note that SDP
            // registration is missing.
            if (register_sdp && (handle == -1))
                mex += "\n\n" + Res.getString(R.string.opp_tp_nosdp);
            
            context.showMex(mex, R.drawable.mbox_info);
            
            /*
             * Accept.
             */
            setRunning(true);
            
            while (isRunning())
            {
                IRfcommClientSocket client;
                
                client = null;
                
                try
                {
                    // A socket that stopped listening, for example one closed by stopServer, ends
                    // the loop.
                    if (!socket.isListening())
                    {
                        stopServer();
                        break;
                    }
                    
                    // A blocking accept is used only when closing the socket can interrupt it;
                    // otherwise the timed accept lets the loop notice the cleared flag.
                    if (socket.isAcceptCloseable())
                        client = socket.accept();
                    else
                        client = socket.accept(ACCEPT_TIME);
                }
                catch (Throwable ex_ign)
                {
                }
                
                // A failed or timed-out accept is ignored and leaves client null, so the loop
                // simply tries again.
                if (client != null)
                {
                    // stopServer may have run while accept was pending; such a client is closed
                    // instead of given a session.
                    if (isRunning())
                    {
                        try
                        {
                            final OPP_Session session;
                            
                            session = new OPP_Session(context, this, client);
                            
                            // The session is added before it starts, so a session that finishes at
                            // once and calls removeSession finds itself in the list.
                            sessions.add(session);
                            session.start();
                        }
                        catch (Throwable error)
                        {
                            // The client is closed when the session cannot be created or started.
                            try
                            {
                                client.close();
                            }
                            catch (Throwable ex_ign)
                            {
                            }
                            
                            context.showMex(R.string.opp_tp_session, R.drawable.mbox_error, error);
                        }
                    }
                    else
                    {
                        try
                        {
                            client.close();
                        }
                        catch (Throwable ex_ign)
                        {
                        }
                    }
                }
            }
            
            /*
             * Deregister from SDPD.
             */
            if (handle != -1)
            {
                // Only reached when registerService returned a handle, so a record registered by
                // the system is never removed here.
                try
                {
                    bt.getSDPManager().unregisterService(handle);
                    
                    LOG.I("OPP removed from SDPD: [in] handle = " + Integer.toString(handle));
                }
                catch (Throwable error)
                {
                    LOG.E("OPP removed from SDPD: " + error.toString());
                }
            }
            else
                LOG.W("OPP removed from SDPD: not called because handle is -1");
        }
        else
            context.stopSelf();
    }
    
    /**
     * Sessions call this when they finish; the Vector's own locking covers concurrent removal and
     * iteration in stopServer.
     */
    final void removeSession(OPP_Session session)
    {
        sessions.remove(session);
    }
    
    private synchronized void setRunning(boolean state)
    {
        run = state;
    }
    
    private final int oppPort()
    {
        // On Eclair with OPP already registered by the system, SYS_PORT is used; otherwise
        // OPP_PORT.
        return ( Bugs.isEclair() && bt.getSDPManager().isRegistered(ISDPManager.OPP, true) ? OPP_Configuration.SYS_PORT : OPP_Configuration.OPP_PORT );
    }
}
