package it.medieval.library.bt_api.obex;

import java.io.InputStream;

/**
 * Generic interface for an OBEX <b>PacketOut</b> object.
 */
public interface IPacketOutput {
    /**
     * Return the total size of this packet (header + body) in bytes.
     */
    public abstract int size();

    /**
     * Return the total number of headers in this packet.
     */
    public abstract int total();

    /**
     * Return the number of bytes still available in this packet.
     */
    public abstract int available();

    /**
     * Return the number of bytes available for inserting additional headers.
     */
    public abstract int availableHeaderData();

    /**
     * Append a "void" header to this packet.
     */
    public abstract void addHeader(int header_id) throws Exception;

    /**
     * Append a "byte" header to this packet.
     */
    public abstract void addHeader(int header_id, byte value) throws Exception;

    /**
     * Append an "int" header to this packet.
     */
    public abstract void addHeader(int header_id, int value) throws Exception;

    /**
     * Append a "byte[]" header to this packet.
     */
    public abstract void addHeader(int header_id, byte[] value) throws Exception;

    /**
     * Append a "String" header to this packet.
     */
    public abstract void addHeader(int header_id, String value) throws Exception;

    /**
     * Append a "byte[]" header to this packet. The method will take as many bytes as are available; the number of bytes read will be returned.
     */
    public abstract int addHeader(int header_id, InputStream stream) throws Exception;

    /**
     * Append a "byte[]" header to this packet. The method will read a maximum of a specified number of bytes.
     */
    public abstract int addHeader(int header_id, InputStream stream, int data_len) throws Exception;
}
