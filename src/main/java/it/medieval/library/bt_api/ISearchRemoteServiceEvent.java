package it.medieval.library.bt_api;

import java.util.UUID;

public interface ISearchRemoteServiceEvent {
 /*METHODS*/
    /**
     * Callback method for catching the result of a service search on a remote device.
     *
     * @param remote    the remote device.
     * @param service    the searched service.
     * @param valuereason    the result value of the search.
     */
    void onServiceFound(IRemoteDevice remote, UUID service, int valuereason);
}
