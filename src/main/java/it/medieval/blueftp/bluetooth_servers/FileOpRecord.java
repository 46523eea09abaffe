package it.medieval.blueftp.bluetooth_servers;

import it.medieval.library.bt_api.obex_servers.GOEP_Server;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/** Simple class that contains the operation parameters */
public final class FileOpRecord
{
    /** The operation type */
    public final GOEP_Server.Type op;
    
    /** The Java IO File handle */
    public File file;
    /** The stream that can be used to input data */
    public InputStream in;
    /** The stream that can be used to output data */
    public OutputStream out;
    
    /** The name of the operation */
    public String name;
    /** The path of the operation */
    public String path;
    /** The type of the file */
    public byte[] type;
    /** The file creation time and date */
    public byte[] time;
    
    /** The size of the file to be received */
    public long size;
    /** The original requested size of the file */
    public long original_size;
    
    public FileOpRecord(final GOEP_Server.Type op)
    {
        this.op = op;
    }
}
