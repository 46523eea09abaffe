package it.medieval.blueftp.applications;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.medieval.blueftp.R;

/**
 * One row of the application list; a single instance is reused for different records as the list
 * scrolls.
 */
final class ViewAppItem extends LinearLayout
{
    /** The application record of this row */
    private ApplicationRecord  record;
    
    /** The owner adapter of the view */
    private final AppListAdapter adapter;
    
    /** 
     * Text view that indicates the current application 
     * name to show to the user 
     */
    private final TextView  name;
    /** The icon view that indicates the current application */
    private final ImageView icon;
    /** Indicates the context selection for this files */
    private final CheckBox  check;
    /** 
     * Indicates that the file of this application can't be read.
     * */
    private final ImageView lock;
    
    public ViewAppItem(final Context context, final AppListAdapter adapter)
    {
        super(context);
        
        this.adapter = adapter;
        
        // The root layout must be in horizontal model; each item must in order
        this.setOrientation(LinearLayout.HORIZONTAL);
        
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.application_item, this);
        
        this.name    = (TextView)findViewById(R.id.application_item_id_name);
        this.icon    = (ImageView)findViewById(R.id.application_item_id_icon);
        this.check   = (CheckBox)findViewById(R.id.application_item_id_check);
        this.lock    = (ImageView)findViewById(R.id.application_item_id_lock);
    }
    
    public final boolean isPublic()
    {
        // Throws if it is called before setData has assigned a record.
        return this.record.isPublic();
    }
    /**
     * Get the current application record manageable with this view.
     */
    public final ApplicationRecord getRecord()
    {
        return this.record;
    }
    /**
     * Invert the selection state of the current application and the relative
     * record.
     */
    public final void invertSelection()
    {
        // The record and handler should be always not NULL
        // But just for safe we check it. Then here we get
        // the new state of the selection
        if (this.record != null)
        {
            final boolean new_state = this.record.invertSelection();
            
            // Update the number of selected application 
            this.adapter.addSelectedCount(new_state);
            this.check.setChecked(new_state);
        }
    }
    
    public final void setData(final ApplicationRecord new_record)
    {
        if (new_record != null)
        {
            // Rebinding the same record skips the layout work and only syncs the checkbox.
            if (new_record != this.record)
            {
                // Here the new record is different than the previous so
                // force the re-created of layout
                this.record = new_record;
                
                this.setTag(new_record);
                
                this.name.setText(new_record.name);
                this.icon.setImageDrawable(new_record.icon);
                
                // If application is public and the source info can be read then
                // set as visible the check box widget and set as hidden the lock.
                final boolean pub = this.isPublic();
                
                // A readable row is not clickable itself, so its taps reach the list; an
                // unreadable row absorbs them, so it cannot be selected.
                this.setFocusable(!pub);
                this.setClickable(!pub);
                this.lock.setVisibility(pub == true ? View.GONE : View.VISIBLE);
                this.check.setVisibility(pub == true ? View.VISIBLE : View.GONE);
                
                // System applications are written in italic
                final int style = (new_record.isSystemApp() == true ? 
                                   name.getTypeface().getStyle() | Typeface.ITALIC :
                                   name.getTypeface().getStyle() & ~Typeface.ITALIC);
                
                this.name.setTypeface(Typeface.create(this.name.getTypeface(), style), style);
            }
            // Assign to the check box widget the record selection
            // state
            this.check.setChecked(this.record.isSelected());
        }
    }
}
