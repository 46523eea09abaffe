/*
 * Keeps the Object Push server settings as static getters over a SharedPreferences store that
 * initialize opens once. Until initialize has run with a context, every getter returns its
 * hard-coded default and setEnabled does nothing. The class also holds a process-wide running
 * flag, guarded by the class lock, that only code in this package can set.
 */
package it.medieval.blueftp.bluetooth_servers.opp_server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

public final class OPP_Configuration
{
    public static final int  OPP_PORT            = 29;
    public static final int  SYS_PORT            = 12;
    
    private static boolean   running             = false;
    
    private static SharedPreferences cfg         = null;
    
    public static final synchronized void initialize(Context context)
    {
        // Only the first call opens the store; later calls keep that store even when they pass a
        // different context.
        if ( cfg == null )
            cfg = context.getSharedPreferences("it.medieval.blueftp_preferences", Context.MODE_PRIVATE);
    }
    
    public static final synchronized boolean isRunning()
    {
        return running;
    }
    
    static final synchronized void setRunning(boolean state)
    {
        // Unlike the preference getters, this flag lives only in memory and reads false again in a
        // new process.
        running = state;
    }
    
    public static final void setEnabled(boolean state)
    {
        if ( cfg != null )
        {
            final SharedPreferences.Editor edit = cfg.edit();
            
            edit.putBoolean("opp_enabled", state);
            
            // commit writes synchronously, and its success result is ignored.
            edit.commit();
        }
    }
    
    public static final boolean getEnabled()
    {
        return ( cfg != null ? cfg.getBoolean("opp_enabled", true) : true );
    }
    
    public static final boolean getStartAtBoot()
    {
        return ( cfg != null ? cfg.getBoolean("opp_boot", false) : false );
    }
    
    public static final boolean getStopWhenClose()
    {
        return ( cfg != null ? cfg.getBoolean("opp_close", true) : true );
    }
    
    public static final boolean getShowNotifications()
    {
        return ( cfg != null ? cfg.getBoolean("opp_not", false) : false );
    }
    
    public static final boolean getShowMessages()
    {
        return ( cfg != null ? cfg.getBoolean("opp_mex", true) : true );
    }
    
    public static final boolean getMessageOnReceive()
    {
        return ( cfg != null ? cfg.getBoolean("opp_recvmex", true) : true );
    }
    
    public static final int getConcurrentConnections()
    {
        // The listen count is stored as a string and parsed here, so "3" gives 3, and a
        // non-numeric value throws NumberFormatException to the caller.
        return ( cfg != null ? Integer.valueOf(cfg.getString("opp_listen", "1")).intValue() : 1 );
    }
    
    public static final String getDestinationPath()
    {
        final String def = Environment.getExternalStorageDirectory().getAbsolutePath();
        
        // Only a stored path is trimmed; the external-storage default is returned as is and is
        // computed on every call.
        return ( cfg != null ? cfg.getString("opp_path", def).trim() : def );
    }
}
