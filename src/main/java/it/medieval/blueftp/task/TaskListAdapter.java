/*
 * Drives a list view over a fixed sequence of task labels, each paired with a progress state, and
 * steps through that sequence as one run. start marks the first entry running; each nextTask
 * records the running entry's outcome, then either advances or ends the run. Labels and states sit
 * in two parallel vectors indexed alike, and current points at the running entry or is -1 when no
 * run is active. Every change except addTask ends by notifying the registered observers.
 */
package it.medieval.blueftp.task;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.Vector;

final class TaskListAdapter implements ListAdapter
{
    private final Context context;
    private final Vector<String> tasks;
    private final Vector<Integer> items;
    /**
     * Guarded by synchronizing on the vector itself; observers are called while that lock is held.
     */
    private final Vector<DataSetObserver> data;
    private int current;

    public TaskListAdapter(Context context)
    {
        this.context = context;
        tasks = new Vector<String>();
        items = new Vector<Integer>();
        data = new Vector<DataSetObserver>();

        // Inizializza
        current = -1;
    }

    /**
     * Appends a label and a matching NONE state so both vectors stay the same length; observers
     * are not notified here.
     */
    public final void addTask(String task)
    {
        tasks.add(task);
        items.add(ViewTaskItem.STATE_NONE);
    }

    /**
     * Replaces labels in place only when the array has exactly as many entries as the list; a null
     * or differently sized array is ignored, and states are left untouched.
     */
    final void updateTask(String[] new_tasks)
    {
        if (new_tasks == null || tasks.size() != new_tasks.length)
            return;

        for (int i = 0; i < new_tasks.length; i++)
            tasks.set(i, new_tasks[i]);

        notifyDataSetChanged();
    }

    public final void clearState()
    {
        current = -1;

        for (int i = 0; i < items.size(); i++)
            items.set(i, ViewTaskItem.STATE_NONE);

        notifyDataSetChanged();
    }

    /**
     * Clears every state and marks entry 0 running. On an empty list current is still 0, but the
     * bounds check in nextTask then makes it a no-op.
     */
    public final void start()
    {
        current = 0;

        for (int i = 1; i < items.size(); i++)
            items.set(i, ViewTaskItem.STATE_NONE);
        if (items.size() > 0)
            items.set(0, ViewTaskItem.STATE_RUN);

        notifyDataSetChanged();
    }

    /**
     * With three tasks after start ([RUN, NONE, NONE], current 0), nextTask(true) gives [OK, RUN,
     * NONE] and current 1; nextTask(false) then gives [OK, KO, NONE] and current -1, ending the
     * run.
     */
    public final void nextTask(boolean isOK)
    {
        if (current < 0 || current >= items.size())
            return;

        items.set(current, isOK ? ViewTaskItem.STATE_OK : ViewTaskItem.STATE_KO);
        // The && short-circuits, so current moves only on success; stepping past the last entry
        // also lands in the else and ends the run.
        if (isOK && ++current < items.size())
            items.set(current, ViewTaskItem.STATE_RUN);
        else
            current = -1;

        notifyDataSetChanged();
    }

    @Override
    public final boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public final boolean isEnabled(int position)
    {
        return false;
    }

    @Override
    public final int getCount()
    {
        return tasks.size();
    }

    @Override
    public final Object getItem(int position)
    {
        return tasks.elementAt(position);
    }

    @Override
    public final long getItemId(int position)
    {
        return position;
    }

    @Override
    public final int getItemViewType(int position)
    {
        return 0;
    }

    /**
     * Builds a new row from the label and state at this position on every call; convertView is not
     * reused.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        return new ViewTaskItem(context, tasks.elementAt(position), items.elementAt(position));
    }

    @Override
    public final int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public final boolean hasStableIds()
    {
        return true;
    }

    @Override
    public final boolean isEmpty()
    {
        return tasks.isEmpty();
    }

    @Override
    public final void registerDataSetObserver(DataSetObserver observer)
    {
        synchronized (data)
        {
            if (observer != null && !data.contains(observer))
                data.add(observer);
        }
    }

    @Override
    public final void unregisterDataSetObserver(DataSetObserver observer)
    {
        synchronized (data)
        {
            if (observer != null)
                data.remove(observer);
        }
    }

    public final void notifyDataSetChanged()
    {
        synchronized (data)
        {
            for (DataSetObserver ds : data)
                ds.onChanged();
        }
    }

    public final void notifyDataSetInvalidated()
    {
        synchronized (data)
        {
            for (DataSetObserver ds : data)
                ds.onInvalidated();
        }
    }
}
