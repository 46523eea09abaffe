package it.medieval.blueftp;

/**
 * Command notification.
 */
public interface INotifiable {

    /**
     * Called when an in-progress command changes its status.
     * 
     * @param cmd ID of this command.
     * @param statusStr Status description.
     * @param fatalError <code>true</code> if a fatal error occurred.
     */
    public void onStatusChanged(int cmd, String statusStr, boolean fatalError);

    /**
     * Called when a command has been processed.
     * 
     * @param cmd ID of this command.
     * @param result Command's result.
     */
    public void onFinish(int cmd, Command result);
}
