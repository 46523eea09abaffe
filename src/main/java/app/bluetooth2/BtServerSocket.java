package app.bluetooth2;

/**
 * acceptNext takes no timeout, while accept takes one. Both return a BtConnection. isActive is
 * false once closed.
 */
public interface BtServerSocket extends ChannelHandle
{
    
    boolean isOpen();
    
    boolean isActive();
    
    boolean supportsChannel(final int _channel);
    
    BtConnection acceptNext() throws IllegalAccessException;
    
    BtConnection accept(final int _timeout) throws IllegalAccessException;

    boolean allowsPeer(final Addressable _peer);
    
}
