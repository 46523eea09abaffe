/*
 * Loads the installed applications off the UI thread, optionally leaving out system ones. It wraps
 * each in a record and sorts them by name, ignoring case. When the task ends, the records go to
 * the adapter, its observers are notified and the refresh callback runs.
 */
package it.medieval.blueftp.applications;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class UpdateThread extends AsyncTask<Boolean, Void, Void>
{
    private final PackageManager  pm;
    private final IOnAppRefreshed event;
    private final AppListAdapter  adapter;
    private ArrayList<ApplicationRecord> records;
    
    public UpdateThread(final PackageManager pm, final IOnAppRefreshed event, final AppListAdapter adapter)
    {
        this.pm      = pm;
        this.event   = event;
        this.adapter = adapter;
    }
    
    @Override
    protected final Void doInBackground(final Boolean... params)
    {
        final ArrayList<ApplicationRecord> ret       = new ArrayList<ApplicationRecord>();
        final List<ApplicationInfo>        apps      = this.pm.getInstalledApplications(0);
        // Passing true as the first parameter keeps only non-system apps; with no parameter, every
        // app is listed.
        final boolean                      user_only = (params != null && params.length > 0 ? params[0].booleanValue() == true : false);
        
        for (ApplicationInfo ai : apps) if (user_only == false || ApplicationRecord.isSystemApp(ai) == false) ret.add(new ApplicationRecord(this.pm, ai));
        
        // The sorted list is handed to the adapter in onPostExecute, on the UI thread, where
        // observers are told about it.
        Collections.sort(ret); this.records = ret; return null;
    }
    
    @Override
    protected final void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        
        if (this.records != null) this.adapter.refresh(this.records);
        // Observers are notified even when records is null, so the list redraws with its previous
        // content.
        this.adapter.notifyDataSetChanged();
        if (this.event != null) this.event.onAppRefreshed();
    }
}
