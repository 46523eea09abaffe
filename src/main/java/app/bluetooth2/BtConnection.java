package app.bluetooth2;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client channel. The stream getters and getRemoteAddress may throw IllegalAccessException, but
 * isClosed cannot. connect connects the socket and returns true; isClosed tells that it is not
 * connected.
 */
public interface BtConnection extends ChannelHandle
{
    
    boolean isClosed();
    
    boolean connect() throws IllegalAccessException;
    
    // access streams
    InputStream getInputStream() throws IllegalAccessException;
    
    OutputStream getOutputStream() throws IllegalAccessException;
    
    boolean shutdown(final int _type);
    
    String getRemoteAddress() throws IllegalAccessException;
    
}
