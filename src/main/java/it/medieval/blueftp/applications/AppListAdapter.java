package it.medieval.blueftp.applications;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.List;
import java.util.Vector;

/**
 * List adapter over the installed applications that tracks a count of selected rows; observers are
 * kept by hand, so callers must invoke notifyDataSetChanged after refresh.
 */
final class AppListAdapter implements ListAdapter
{
    private final Context                       context;
    private final Vector<ApplicationRecord>     apps;
    private final Vector<DataSetObserver>       data;
    
    private int sel_count;
    
    public AppListAdapter(final Context context)
    {
        this.apps    = new Vector<ApplicationRecord>();
        this.data    = new Vector<DataSetObserver>();
        this.context = context;
    }
    
    public final synchronized void refresh(final List<ApplicationRecord> new_apps)
    {
        // Snapshot of the old list, so that the selected flags can still be read after apps is
        // cleared below.
        final Vector<ApplicationRecord> temp = new Vector<ApplicationRecord>(this.apps);
        
        int index;
        
        this.apps.clear();
        // The count is rebuilt from scratch, so only records that carry over a selection are
        // counted again.
        this.sel_count = 0;
        
        if (new_apps != null)
        {
            // Matching uses ApplicationRecord.equals, that is the APK source path, so a
            // reinstalled app at the same path keeps its selection.
            for (ApplicationRecord ar : new_apps)
            {
                // Retrieve the index of the current application on the old list
                if ((index = temp.indexOf(ar)) != -1)
                {
                    // The application was already in the list
                    // Copy the "selected" state from old list to new
                    if ((temp.remove(index)).isSelected() == true)
                    {
                        // The application was selected. Now it is still
                        // selected and only this time update the selected
                        // count value.
                        ar.setSelected(true);
                        
                        // Each old entry is removed once matched, so a duplicate path in new_apps
                        // can take over a selection only once.
                        this.sel_count++;
                    }
                }
                // Add the application to the new list
                this.apps.add(ar);
            }
        }
    }
    
    /**
     * Returns the APK source paths of the selected records in list order, or an empty array when
     * nothing is selected.
     */
    public final String[] getSelected()
    {
        final Vector<String> temp = new Vector<String>();
        
        for (ApplicationRecord r : this.apps)
        {
            // Check if it is not null, just in case,
            // and if it's selected. If not, simply exclude.
            if (r != null && r.isSelected() == true)
            {
                // Here the source path of the selected item is added.
                temp.add(r.info.sourceDir);
            }
        }
        return temp.toArray(new String[0]);
    }
    
    /**
     * Only records whose file can be read get selected; unreadable ones keep their previous flag
     * but are not counted.
     */
    public final void selectAll()
    {
        // Reset the current count of selected app
        this.resetSelectedCount();
        
        for (ApplicationRecord r : this.apps)
        {
            if (r.isPublic() == true)
            {
                // Only for applications whose file can be read, select it
                r.setSelected(true);
                
                // And update the selected count 
                this.addSelectedCount(true);
            }
        }
    }
    
    /**
     * The count goes to zero together with every flag, so the two stay consistent.
     */
    public final void selectNone()
    {
        // Reset the current count of selected app
        this.resetSelectedCount();
        
        // Reset all in a row...
        for (ApplicationRecord r : this.apps) r.setSelected(false);
    }
    
    /**
     * Each flip adds or subtracts one from the count, so the count stays right only if it matched
     * the flags before the call.
     */
    public final void selectInvert()
    {
        // Invert the selection of all public apps
        for (ApplicationRecord r : this.apps)
        {
            if (r.isPublic() == true)
            {
                this.addSelectedCount(r.invertSelection());
            }
        }
    }
    
    public final synchronized void resetSelectedCount()
    {
        this.sel_count = 0;
    }
    
    /**
     * There is no lower bound here, so an unmatched decrement can push the count below zero.
     */
    public final synchronized void addSelectedCount(final boolean state)
    {
        if (state == true) this.sel_count++;
        else               this.sel_count--;
    }
    
    public final synchronized int getSelectedCount()
    {
        return this.sel_count;
    }
    
    @Override
    public final boolean areAllItemsEnabled()                      { return true; }
    
    @Override
    public final boolean isEnabled(int position)                   { return true; }
    
    @Override
    public final int getCount()                                    { return this.apps.size(); }
    
    @Override
    public final Object getItem(int position)                      { return this.apps.elementAt(position); }
    
    /**
     * Ids are positions, which only stay stable while the list is not refreshed.
     */
    @Override
    public final long getItemId(int position)                      { return position; }
    
    @Override
    public final int getItemViewType(int position)                 { return 0; }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // ViewAppItem is the root layout of the application item XML record
        // If the view is not NULL, then simply assign it as ViewAppItem
        // reference.
        final ViewAppItem view = (convertView == null ? new ViewAppItem(this.context, this) : (ViewAppItem)convertView);
        
        view.setData((ApplicationRecord)this.getItem(position)); return view;
    }
    
    @Override
    public final int getViewTypeCount()                            { return 1; }
    
    @Override
    public final boolean hasStableIds()                            { return true; }
    
    @Override
    public final boolean isEmpty()                                 { return this.apps.isEmpty(); }
    
    @Override
    public final void registerDataSetObserver(DataSetObserver o)   { synchronized(this.data) { if (o != null && this.data.contains(o) == false) { this.data.add(o); } } }
    
    @Override
    public final void unregisterDataSetObserver(DataSetObserver o) { synchronized(this.data) { if (o != null) { this.data.remove(o); } } }
    
    /**
     * The observer list is held locked while the callbacks run, so an observer that unregisters
     * itself runs under the same lock on the same thread.
     */
    public final void notifyDataSetChanged()                       { synchronized(this.data) { for(DataSetObserver ds : this.data) ds.onChanged(); } }
    
    public final void notifyDataSetInvalidated()                   { synchronized(this.data) { for(DataSetObserver ds : this.data) ds.onInvalidated(); } }
}
