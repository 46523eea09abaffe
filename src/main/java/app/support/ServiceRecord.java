package app.support;

import java.util.UUID;

/**
 * Service UUID with its RFCOMM channel, and whether the channel came from the stored ones.
 */
public final class ServiceRecord {
    /**
     * A channel of -2 makes TransferQueue treat the record as finished.
     */
    public final UUID    uuid;
    public final int     channel;
    public final boolean cached;
    
    public ServiceRecord(final UUID uuid, final int channel, final boolean cached) {
        this.uuid    = uuid;
        this.channel = channel;
        this.cached  = cached;
    }
}
