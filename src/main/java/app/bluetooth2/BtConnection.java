package app.bluetooth2;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client channel. The stream getters and getRemoteAddress may throw IllegalAccessException, but
 * isClosed cannot. isConnected connects the socket and returns true; isClosed tells that it is not
 * connected.
 */
public interface BtConnection extends ChannelHandle
{
    
    boolean isClosed();
    
    boolean isConnected() throws IllegalAccessException;
    
    // access streams
    InputStream getInputStream() throws IllegalAccessException;
    
    OutputStream getOutputStream() throws IllegalAccessException;
    
    boolean supportsFeature(final int _feat);
    
    String getRemoteAddress() throws IllegalAccessException;
    
}
