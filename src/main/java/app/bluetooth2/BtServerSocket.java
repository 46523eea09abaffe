package app.bluetooth2;

/**
 * acceptNext takes no timeout, while accept takes one. Both return a BtConnection. isListening is
 * false once closed.
 */
public interface BtServerSocket extends ChannelHandle
{
    
    boolean isAcceptCloseable();
    
    boolean isListening();
    
    boolean listen(final int _channel);
    
    BtConnection acceptNext() throws IllegalAccessException;
    
    BtConnection accept(final int _timeout) throws IllegalAccessException;

    boolean bind(final Addressable _peer);
    
}
