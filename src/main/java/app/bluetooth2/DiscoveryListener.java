package app.bluetooth2;

public interface DiscoveryListener
{

    // the local adapter name changed
    void onLocalNameChanged(final String name);
    
    /**
     * Adapter state changed (0..3). Passes both the new and the previous state, so transitions can be told apart.
     */
    void onStateChanged(final int state, final int prev);
    
    // scan mode changed (new, previous: 0/1/3)
    void onScanModeChanged(final int mode, final int previous);
    
}
