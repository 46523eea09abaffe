/*
 * One row of the task list: inflates a layout holding a label, a status icon and a progress
 * indicator, then reveals the part that matches the given state. The two status icons are kept in
 * static fields shared by every row.
 */
package it.medieval.blueftp.task;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.medieval.blueftp.R;
import app.support.ResourceUtils;

final class ViewTaskItem extends FrameLayout
{
    public static final int STATE_NONE = 0;
    public static final int STATE_RUN = 1;
    public static final int STATE_OK = 2;
    public static final int STATE_KO = 3;

    private static Drawable icon_ok = null;
    private static Drawable icon_ko = null;

    private final TextView text;
    private final ImageView ico;
    private final ProgressBar run;

    public ViewTaskItem(Context context)
    {
        super(context);

        prepareImages();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.task_item, this);
        text = (TextView)findViewById(R.id.task_id_text);
        ico = (ImageView)findViewById(R.id.task_id_ico);
        run = (ProgressBar)findViewById(R.id.task_id_run);
    }

    public ViewTaskItem(Context context, String task)
    {
        this(context);

        text.setText(task);
    }

    /**
     * The state is applied after the label is set, so a running row also turns that label bold.
     */
    public ViewTaskItem(Context context, String task, int state)
    {
        this(context, task);

        setState(state);
    }

    private final void setState(int state)
    {
        // Only visibility and typeface change; NONE and any unknown value leave the inflated
        // layout's defaults in place.
        switch (state)
        {
            case STATE_RUN:
                run.setVisibility(View.VISIBLE);
                text.setTypeface(Typeface.DEFAULT_BOLD);
                break;

            case STATE_OK:
            case STATE_KO:
                ico.setImageDrawable(state == STATE_OK ? icon_ok : icon_ko);
                ico.setVisibility(View.VISIBLE);
                break;

            case STATE_NONE:
            default:
                break;
        }
    }

    /**
     * Synchronized so rows built on different threads do not load the icons twice; each icon is
     * loaded only while its field is still null.
     */
    private static final synchronized void prepareImages()
    {
        if (icon_ok == null)
            icon_ok = ResourceUtils.getDrawable2(R.drawable.task_ok);
        if (icon_ko == null)
            icon_ko = ResourceUtils.getDrawable2(R.drawable.task_ko);
    }
}
