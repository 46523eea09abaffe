package app.bluetooth2;

public interface DiscoveryListener
{

    void onDeviceFound(final String address);
    
    /**
     * Passes both the new and the previous state, so transitions can be told apart.
     */
    void onBondChanged(final int state, final int prev);
    
    void onProfileChanged(final int profile, final int state);
    
}
