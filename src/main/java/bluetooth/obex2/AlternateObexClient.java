package bluetooth.obex2;

import java.io.InputStream;

import obex.Target;
import util.HexUtils;

/**
 * Phone Book Access (PBAP) client: GETs with a type and application parameters.
 */
public final class AlternateObexClient extends ObexConnection implements ObexFileOperations {
    
    /**
     * Target sent on connect to pick the phonebook service on the peer.
     */
    private static final byte[] PBAP_TARGET = HexUtils.hexToBytes("796135F0F0C511D809660800200C9A66");
    
    /**
     * Unlike the file client, this GET carries a type and application parameters.
     */
    public final InputStream openInputStreamFull(final String name, final int size, final byte[] type, final Target params) throws Exception {
        return openInput(name, size, type, params);
    }
    
    @Override
    protected final byte[] getTarget() {
        // This is sent as the Target header of CONNECT by ObexConnection.connect.
        return PBAP_TARGET;
    }
    
}
