package it.medieval.blueftp.applications;

/** 
 * Interface used to make signals when the var "selected" of the adapter 
 * ApplicationRecord change. 
 * 
 */

public interface IOnSelectedAppListener
{
    /**
     * Callback signal event
     * @param selected : the number of selected apps
     * @param total : the number of apps
     */
    
    public void onSelectedChanged(final int selected, final int total);
}
