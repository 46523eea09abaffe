package it.medieval.blueftp.bluetooth_servers.ftp_server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * FTP server configuration instance. Used to retrieve informations
 * about the server configuration, still to check if it is running 
 * or not.
 */

public final class FTP_Configuration
{
    /**
     * Reference to the application preferences
     */
    
    private static SharedPreferences cfg = null;
    
    /**
     * Flag indicate the ON/OFF state of the service
     */
    
    private static boolean running = false;
    
    /**
     * Initialize the configuration. This method must be called
     * before the configuration is read.
     * @param context : the context where is called
     */
    
    public static final synchronized void initialize(final Context context)
    {
        // Only the first context passed in is used; later calls keep the same preferences
        // instance.
        if (FTP_Configuration.cfg == null)
        {
            // Load the preferences instance
            FTP_Configuration.cfg = context.getSharedPreferences("it.medieval.blueftp_preferences", Context.MODE_PRIVATE);
        }
    }
    
    /**
     * Return if the Bluetooth FTP server is running on the device.
     */
    
    public static final synchronized boolean isRunning()
    {
        return FTP_Configuration.running;
    }
    
    /**
     * Set the running state of the server.
     * @param state : the state to be set
     */
    
    static final synchronized void setRunning(final boolean state)
    {
        FTP_Configuration.running = state;
    }
    
    /**
     * Change the state of the FTP boolean key.
     * @param state: the new state of the key
     */
    
    public static final void setEnabled(final boolean state)
    {
        if (FTP_Configuration.cfg != null)
        {
            final SharedPreferences.Editor edit = FTP_Configuration.cfg.edit();
            edit.putBoolean("ftp_enabled", state);
            edit.commit();
        }
    }
    
    /**
     * Return the enabled state of the key.
     */
    
    public static final boolean getEnabled()
    {
        // On first run, true by default
        return (FTP_Configuration.cfg != null ? FTP_Configuration.cfg.getBoolean("ftp_enabled", true) : true);
    }
    
    /**
     * Return if the FTP must be started at boot of the device.
     */
    
    public static final boolean getStartAtBoot()
    {
        return (FTP_Configuration.cfg != null ? FTP_Configuration.cfg.getBoolean("ftp_boot", false) : false);
    }
    
    /**
     * Return if the server must stop when the application is closed or not.
     */
    
    public static final boolean getStopWhenClose()
    {
        return (FTP_Configuration.cfg != null ? FTP_Configuration.cfg.getBoolean("ftp_close", true) : true);
    }
    
    /**
     * Return if the Bluetooth FTP server show or not the notification
     * for Bluetooth events like send or receive.
     */
    
    public static final boolean getShowNotifications()
    {
        return (FTP_Configuration.cfg != null ? FTP_Configuration.cfg.getBoolean("ftp_not", false) : false);
    }
    
    /**
     * Return if the Bluetooth FTP server show or not the messages
     * for Bluetooth events like server started, stopped, connect,
     * disconnect, etc..
     */
    
    public static final boolean getShowMessages()
    {
        return (FTP_Configuration.cfg != null ? FTP_Configuration.cfg.getBoolean("ftp_mex", true) : true);
    }
    
    /**
     * Return the state if the message box must be show for
     * receiving file operation or no.
     */
    
    public static final boolean getMessageOnReceive()
    {
        return (FTP_Configuration.cfg != null ? FTP_Configuration.cfg.getBoolean("ftp_recvmex", false) : false);
    }
    
    /**
     * Return the state if the message box must be show for
     * sending file operation or no.
     */
    
    public static final boolean getMessageOnSend()
    {
        return (FTP_Configuration.cfg != null ? FTP_Configuration.cfg.getBoolean("ftp_sendmex", false) : false);
    }
    
    /**
     * Return the number of the concurrent connections accepted by the
     * server listener.
     */
    
    public static final int getConcurrentConnections()
    {
        // The value is stored as a string; anything that is not a number makes valueOf throw
        // NumberFormatException.
        return (FTP_Configuration.cfg != null ? Integer.valueOf(FTP_Configuration.cfg.getString("ftp_listen", "1")).intValue() : 1);
    }
    
    /**
     * Return the shared path used to publish a path where the FTP
     * will operate.
     */
    
    public static final String getSharedPath()
    {
        // The default is the external storage root. A stored path has its surrounding spaces
        // trimmed, but it may still be empty.
        final String def = Environment.getExternalStorageDirectory().getAbsolutePath();
        return (FTP_Configuration.cfg != null ? FTP_Configuration.cfg.getString("ftp_path", def).trim() : def);
    }
    
    public static final int FTP_PORT = 30;
}
