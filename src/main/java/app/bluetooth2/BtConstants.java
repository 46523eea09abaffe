package app.bluetooth2;

import java.util.UUID;

/**
 * Well-known service UUIDs and service-level operations: isRegistered(uuid, reserved) tells
 * whether uuid is a reserved platform record (true) or one added here (false); registerService
 * adds an SDP record and returns its handle; unregisterService removes it.
 */
public interface BtConstants
{
    
    /**
     * Built with HexCodec.shortToUuid, so 0x1105 becomes 00001105-0000-1000-8000-00805F9B34FB.
     */
    UUID OBEX_OBJECT_PUSH_UUID = HexCodec.shortToUuid((short)0x1105);
    UUID OBEX_FILE_TRANSFER_UUID = HexCodec.shortToUuid((short)0x1106);
    UUID PHONEBOOK_ACCESS_UUID = HexCodec.shortToUuid((short)0x112F);
    
    boolean isRegistered(final UUID _uuid, final boolean _reserved);
    
    int registerService(final String _name, final UUID _uuid, final int _channel) throws IllegalAccessException;
    
    void unregisterService(final int _handle) throws IllegalAccessException;
    
}
