package it.medieval.library.bt_api;

import java.util.UUID;

public interface ISDPManager {
 /*CONSTRAINTS*/
    int MIN_RFCOMM_PORT = 0x00000001;
    /**
     * This is 30, the top of the RFCOMM channel range used by validRFCOMMChannel.
     */
    int MAX_RFCOMM_PORT = 0x0000001E;

    // NOTE) short UUIDs of the OBEX Object Push and OBEX File Transfer services.
    short OPP_short = 0x1105;
    short FTP_short = 0x1106;
    /**
     * These depend on BluetoothUtils.fullUUID being usable while this interface is being
     * initialised.
     */
    UUID OPP = BluetoothUtils.fullUUID(OPP_short);
    UUID FTP = BluetoothUtils.fullUUID(FTP_short);

 /*ACCESSORS*/
    UUID[] getRegisteredUUIDs();
    /**
     * The two-argument form also lets the caller choose whether the adapter itself is checked.
     */
    boolean isRegistered(UUID uuid);
    boolean isRegistered(UUID uuid,boolean checkadapter);
 /*MUTATORS*/
    /**
     * Adds a Bluetooth service record into the local Bluetooth device SDP database.
     *
     * @param svrName    name of the service.
     * @param svrUUID    UUID of the service.
     * @param channelID    RFCOMM channel of the service.
     * @return RecordHandle for the service.
     */
    int registerService(String svrName, UUID svrUUID, int channelID) throws Throwable;
    /**
     * Removes a Bluetooth service record from the local Bluetooth device SDP database.
     *
     * @param svrHandle    RecordHandle of the service.
     */
    void unregisterService(int svrHandle) throws Throwable;
}
