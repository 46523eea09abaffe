package it.medieval.library.bt_api;

public interface ISearchRemoteDeviceEvent {
 /*METHODS*/
    /**
     * Callback method called when the search procedure starts.
     */
    void onSearchStart();
    /**
     * Callback method called when the search procedure completes.
     */
    void onSearchComplete();
    /**
     * Callback method for catching a remote device during search procedure.
     * This event can fire more times finding devices.
     *
     * @param remote    the found device.
     */
    void onDeviceFound(IRemoteDevice remote);
}
