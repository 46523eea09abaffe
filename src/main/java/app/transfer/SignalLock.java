package app.transfer;

/**
 * Signal object used for synchronization purpose.<br>
 * <br>
 *
 */
public abstract class SignalLock
{
    // - fields ------------------------------------------------------------------------------------------------------------------------------------------

    private boolean finished;

    // - properties --------------------------------------------------------------------------------------------------------------------------------------

    public final synchronized boolean isFinished()
    {
        // Reads under the same lock used by setFinished, so the value set on another thread is
        // seen.
        return this.finished;
    }

    public synchronized void setFinished(final boolean value)
    {
        // notify wakes only one waiter; a second thread in waitFor keeps waiting until its timeout
        // or another signal.
        this.finished = value;

        // notify a possible waiting reader thread
        this.notify();
    }

    // - public methods ----------------------------------------------------------------------------------------------------------------------------------

    /**
     * Waits for a signal or until the timeout elapses; a timeout of zero or less waits without limit.<br>
     * <br>
     *
     * @param timeout the time to wait in milliseconds
     */
    public final synchronized void waitFor(final long timeout)
    {
        // Returns on signal, timeout, spurious wake-up or interrupt alike, and the interrupt is
        // swallowed, so callers must check isFinished afterwards.
        try
        {
            if (timeout > 0)
                this.wait(timeout);
            else
                this.wait();
        }
        catch (final Throwable ignored)
        {
            // nop
        }
    }
}
