package it.medieval.library.bt_api;

import java.util.UUID;

/**
 * The state and scan mode codes below are the values that ILocalDeviceEvent callbacks report. The
 * ERROR values of -1 mean the value could not be read.
 */
public interface ILocalDevice extends IDevice {
 /*CONSTRAINTS*/
    int SCANMODE_CONNECTABLE = 0x01;
    /**
     * This equals SCANMODE_CONNECTABLE with bit 0x02 added, the discoverable bit.
     */
    int SCANMODE_CONNECTABLE_DISCOVERABLE = 0x03;
    int SCANMODE_NONE = 0x00;
    int SCANMODE_ERROR = -1;

    int STATE_ERROR = -1;
    int STATE_OFF = 0x00;
    int STATE_TURNING_ON = 0x01;
    int STATE_ON = 0x02;
    int STATE_TURNING_OFF = 0x03;

    /**
     * These are negative result codes for a service search, kept apart from the non-negative
     * values.
     */
    int SSEARCH_UNREACHABLE = -2;
    int SSEARCH_NOT_FOUND = -1;
    int SSEARCH_TIMEOUT = -256;

 /*ACCESSORS*/
    /**
     * Obtains whether a device discovery is currently in progress.
     *
     * @return "true" if discovering, or "false" otherwise.
     */
    boolean isDiscovering() throws Throwable;
    /**
     * Obtains the performing state, which is the current state of periodic discovery process.
     *
     * @return "false" if is not currently performing process, or "true" otherwise).
     */
    boolean isPeriodicDiscovering() throws Throwable;
    /**
     * Obtains the current scan mode.
     *
     * @return value of SCANMODE_CONNECTABLE, SCANMODE_CONNECTABLE_DISCOVERABLE,
     * SCANMODE_NONE or SCANMODE_ERROR if an error occurred.
     * @see getState()
     * @throws Throwable
     */
    int getScanmode() throws Throwable;
    /**
     * Obtains the current status of the Bluetooth device.
     *
     * @return value of STATE_OFF, STATE_ON, STATE_TURNING_ON,
     * STATE_TURNING_OFF or STATE_ERROR if an error occurred.
     */
    int getState() throws Throwable;
    /**
     * Obtains the current enabling state.
     *
     * @return "true" enabled; "false" otherwise.
     */
    boolean isEnabled() throws Throwable;
    /**
     * Obtains the time-out value (in seconds) used for discoverable mode.
     *
     * @return the discoverable time-out.
     */
    int getDiscoverableTimeout() throws Throwable;
    /**
     * Obtains the service discovery protocol manager.
     *
     * @return the ISDPManager object.
     * @see ISDPManager
     */
    ISDPManager getSDPManager();
    /**
     * Returns Bluetooth devices has previously been paired with local device.
     *
     * @return the list of paired devices.
     */
    IRemoteDevice[] listPairedDevices() throws Throwable;
    /**
     * Returns all the remote devices currently known by the local device.
     *
     * @return the list of remote devices.
     */
    IRemoteDevice[] listRemoteDevices() throws Throwable;

 /*MUTATORS*/
    /**
     * Register a new object listener to catch events sent.
     *
     * @param listener    the new object listener.
     */
    void addListener(ILocalDeviceEvent listener);
    /**
     * Register a new object listener to catch events sent.
     *
     * @param listener    the new object listener.
     */
    void addListener(IRemoteDeviceEvent listener);
    /**
     * Unregister an object listener.
     *
     * @param listener    the old object listener.
     */
    void removeListener(ILocalDeviceEvent listener);
    /**
     * Unregister an object listener.
     *
     * @param listener    the old object listener.
     */
    void removeListener(IRemoteDeviceEvent listener);
    /**
     * Create a client socket with the specified Bluetooth information.
     *
     * @param remote    Remote Bluetooth device.
     * @param authenticate    "true" for use authentication; "false" otherwise.
     * @param channel    Port number to connect on, from 1 to 30.
     * @return a client socket.
     */
    IRfcommClientSocket createClientSocket(IRemoteDevice remote, boolean authenticate, int channel) throws Throwable;
    /**
     * Create a client socket with the specified Bluetooth information.
     *
     * @param remote    Wrapped object to create a socket from.
     * @param uuid    Identifier of the service.
     * @return a client socket.
     * @see ISDPManager
     */
    IRfcommClientSocket createClientSocket(IRemoteDevice remote, UUID uuid) throws Throwable;
    /**
     * Obtains a new wrapped object of type IRemoteDevice from the address of the device (see IDevice.getAddress).
     * @warning This method returns a object with NO INFORMATION on it and cannot be considered valid.
     * @see IDevice
     * @param address    of the device.
     * @return a new remote device.
     */
    IRemoteDevice createRemoteDevice(String address) throws Throwable;
    /**
     * Obtains a new wrapped object of type IRemoteDevice from the complete information of a device.
     *
     * @param address    of the device.
     * @param name    of the device.
     * @return a new remote device.
     */
    IRemoteDevice createRemoteDevice(String address, String name) throws Throwable;
    /**
     * Obtains a new wrapped object of type IRemoteDevice from the complete information of a device.
     *
     * @param address    of the device.
     * @param cod    of the device.
     * @return a new remote device.
     */
    IRemoteDevice createRemoteDevice(String address, int cod) throws Throwable;
    /**
     * Obtains a new wrapped object of type IRemoteDevice from the complete information of a device.
     *
     * @param address    of the device.
     * @param name    of the device.
     * @param cod    of the device.
     * @return a new remote device.
     */
    IRemoteDevice createRemoteDevice(String address, String name, int cod) throws Throwable;
    /**
     * Obtains a new wrapped object of type IRemoteDevice from the complete information of a device.
     *
     * @param address    of the device.
     * @param cod    of the device.
     * @param rssi    of the device.
     * @return a new remote device.
     */
    IRemoteDevice createRemoteDevice(String address, int cod, int rssi) throws Throwable;
    /**
     * Obtains a new wrapped object of type IRemoteDevice from the complete information of a device.
     *
     * @param address    of the device.
     * @param name    of the device.
     * @param cod    of the device.
     * @param rssi    of the device.
     * @return a new remote device.
     */
    IRemoteDevice createRemoteDevice(String address, String name, int cod, int rssi) throws Throwable;
    /**
     * Create a server socket with the specified Bluetooth information.
     *
     * @param authenticate    "true" for use authentication; "false" otherwise.
     * @return a server socket.
     * @see ISDPManager
     */
    IRfcommServerSocket createServerSocket(boolean authenticate) throws Throwable;
    /**
     * Create a server socket with the specified Bluetooth information.
     *
     * @param authenticate    "true" for use authentication; "false" otherwise.
     * @param channel    RFCOMM channel number to connect on, from 1 to 30.
     * @return a server socket.
     */
    IRfcommServerSocket createServerSocket(boolean authenticate, int channel) throws Throwable;
    /**
     * Create a server socket with the specified Bluetooth information.
     *
     * @param name    of service be registered.
     * @param uuid    UUID of service be registered.
     * @return a server socket.
     * @see ISDPManager
     */
    IRfcommServerSocket createServerSocket(String name, UUID uuid) throws Throwable;
    /**
     * Sets the name of the device accordingly to the local Bluetooth protocol.
     * This name is visible to remote Bluetooth devices.
     *
     * @param name    the new name.
     * @return "true" if setting has been accepted; "false" otherwise.
     */
    boolean setName(String name) throws Throwable;
    /**
     * Change the current scanmode.
     *
     * @param function - the new scan mode to set.
     * @return "true" if success; "false" otherwise.
     * @see getScanmode()
     */
    boolean setScanmode(int function) throws Throwable;
    /**
     * Change the current scanmode.
     *
     * @param function - the new scan mode to set.
     * @param timeout - the time-out value in seconds.
     * @return "true" if success; "false" otherwise.
     * @see getDiscoverableTimeout() getScanmode()
     */
    boolean setScanmode(int function, int timeout) throws Throwable;
    /**
     * Set the enabling mode of the Bluetooth device.
     *
     * @param status    used to enable (true) or disable (false).
     * @return "true" if success; "false" otherwise.
     * @see getState()
     */
    boolean setEnabled(boolean status) throws Throwable;
    /**
     * Sets the time-out value (in seconds) for discoverable mode.
     *
     * @param value    is the new discoverable time-out.
     */
    void setDiscoverableTimeout(int value)  throws Throwable;
    /**
     * Starts the periodic search procedure to acquire information about other devices near in.
     *
     * @param listener    for callback.
     * @return "true" if success; "false" otherwise.
     */
    boolean startPeriodicDiscovery(ISearchRemoteDeviceEvent listener) throws Throwable;
    /**
     * Start immediate remote search procedure to acquire information about other devices near in.
     *
     * @param onlyLimited    "true" to search only for limited devices for discoverability; "false" otherwise.
     * @param event    for callback.
     * @return "true" if success; "false" otherwise.
     */
    boolean startDiscovery(boolean onlyLimited, ISearchRemoteDeviceEvent event) throws Throwable;
    /**
     * Stops the periodic search procedure.
     *
     * @return "true" if success; "false" otherwise.
     */
    boolean cancelPeriodicDiscovery() throws Throwable;
    /**
     * Stops the immediate remote search procedure.
     *
     * @return "true" if success; "false" otherwise.
     */
    boolean cancelDiscovery() throws Throwable;
    /**
     * Performs a search for available services.
     *
     * @param remote    is the object used to perform the search.
     * @param uuid    is the "short" 16-bit identifier of the service.
     * @param listener    is the object of the callback to process the event.
     * @return "true" if success; "false" otherwise.
     */
    boolean searchService(IRemoteDevice remote, short uuid, ISearchRemoteServiceEvent listener) throws Throwable;
    /**
     * Performs a search for available services.
     *
     * @param remote    is the object used to perform the search.
     * @param uuid    is an universal unique identifier of the service.
     * @param listener    is the object of the callback to process the event.
     * @return "true" if success; "false" otherwise.
     */
    boolean searchService(IRemoteDevice remote, UUID uuid, ISearchRemoteServiceEvent listener) throws Throwable;
}
