package it.medieval.blueftp.task;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of the steps of a sequence (texts from a string array), each shown as waiting, running,
 * done or failed.
 */
public final class ViewTaskList extends ListView
{
    private final TaskListAdapter adapter;
    private int tasks_id;

    public ViewTaskList(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        adapter = new TaskListAdapter(context);
        setAdapter(adapter);
    }

    /**
     * The texts are appended to the adapter's steps; the id is kept for reloadLabels.
     */
    public final void setTasks(int arrayId)
    {
        tasks_id = arrayId;

        for (String task : getResources().getStringArray(arrayId))
            adapter.addTask(task);

        adapter.notifyDataSetChanged();
    }

    public final void reset()
    {
        adapter.start();
    }

    public final void step(boolean ok)
    {
        adapter.nextTask(ok);
    }

    public final void reloadLabels()
    {
        // Call setTasks first: before that the id is 0, which is not a valid resource, and
        // getStringArray throws.
        adapter.updateTask(getResources().getStringArray(tasks_id));
    }
}
