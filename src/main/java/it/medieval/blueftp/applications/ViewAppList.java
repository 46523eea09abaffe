package it.medieval.blueftp.applications;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * List of the installed applications; a click on a readable row flips its selection and the
 * listener gets the new (selected, total) counts.
 */
public final class ViewAppList extends ListView implements AdapterView.OnItemClickListener
{
    private final AppListAdapter    adapter;
    private IOnSelectedAppListener  listener;
    
    public ViewAppList(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        
        this.adapter = new AppListAdapter(context);
        this.setAdapter(this.adapter);
        this.setOnItemClickListener(this);
    }
    
    /**
     * Starts loading the apps in the background; showAll false leaves out the system apps. The
     * event fires on the UI thread once the list is filled.
     */
    public final boolean loadApplications(final boolean showAll, final IOnAppRefreshed event)
    {
        // The task receives the negated flag; per the contract above, a false showAll is what
        // leaves out the system apps.
        new UpdateThread(this.getContext().getPackageManager(), event, this.adapter).execute(showAll == false);
        // Always true; the result of the load only arrives through the event.
        return true;
    }
    
    public final synchronized void setListener(final IOnSelectedAppListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Synchronized with setListener, so the listener cannot be swapped while it is being called.
     */
    private final synchronized void notifyListener()
    {
        if (this.listener != null) this.listener.onSelectedChanged(this.adapter.getSelectedCount(), this.adapter.getCount());
    }
    
    public final String[] getSelected()   { return this.adapter.getSelected(); }
    
    public final int getSelectedCount()   { return this.adapter.getSelectedCount(); }
    
    public final int getTotal()           { return this.adapter.getCount(); }
    
    /**
     * The rows are redrawn before the listener hears of it, and the counts it receives already
     * include the change.
     */
    public final void selectAll()         { this.adapter.selectAll();    this.adapter.notifyDataSetChanged(); this.notifyListener(); }
    
    public final void selectNone()        { this.adapter.selectNone();   this.adapter.notifyDataSetChanged(); this.notifyListener(); }
    
    public final void invertSelection()   { this.adapter.selectInvert(); this.adapter.notifyDataSetChanged(); this.notifyListener(); }
    
    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // A click on any other kind of row view is ignored and fires no event.
        if (view instanceof ViewAppItem)
        {
            ((ViewAppItem)view).invertSelection();
            // Called after the flip, so the reported count includes this click.
            this.notifyListener();
        }
    }
}
