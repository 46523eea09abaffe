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
     * @param old_value : the previous value of selected app
     * @param new_value : the new value of selected app
     */
    
    public void onSelectedChanged(final int old_value, final int new_value);
}
