package it.medieval.blueftp.applications;

/** 
 * Interface used to make signals an application refresh event. 
 * 
 */

public interface IOnAppRefreshed
{
    /**
     * This method is called when the application refresh event is raised.
     */
    
    public void onAppRefreshed();
}
