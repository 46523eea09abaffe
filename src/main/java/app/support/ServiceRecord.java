package app.support;

import java.util.UUID;

/**
 * Service UUID with its status and completion flag.
 */
public final class ServiceRecord {
    /**
     * A status of -2 makes TransferQueue treat the record as finished.
     */
    public final UUID    uuid;
    public final int     status;
    public final boolean done;
    
    public ServiceRecord(final UUID uuid, final int status, final boolean done) {
        this.uuid   = uuid;
        this.status = status;
        this.done   = done;
    }
}
