package it.medieval.library.bt_api.obex;

/**
 * Generic interface for an OBEX <b>PacketIn</b> object.
 */
public interface IPacketInput {
    /**
     * Read the next header in this packet.
     */
    public abstract OBEX_HeaderIn nextHeader() throws Exception;

    /**
     * Check if in this packet remain headers to be read.
     */
    public abstract boolean hasMoreHeaders();

    /**
     * Reset the internal data structures and rewind all the headers.
     */
    public abstract void rewindHeaders();
}
