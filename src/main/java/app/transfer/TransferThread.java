/*
 * Thread base class whose cancel method BaseService calls to stop a transfer.
 */
package app.transfer;

public abstract class TransferThread extends Thread
{
    // - public methods ----------------------------------------------------------------------------------------------------------------------------------

    public abstract void cancel();
}
