/*
 * Lets the user pick a fractional value between minValue and maxValue and reports it to an
 * OnPercentSetListener. The dialog holds a seek bar, a percentage label, and minus and plus
 * buttons. The seek bar moves in steps of one thousandth, and every progress change rewrites
 * percent and the label. A long press on a button starts a RepeatThread that posts step messages
 * every 40 ms to a Handler, and the Handler moves the seek bar on the thread that built the
 * dialog. A click, moving off the button or losing focus stops the repeat, and the dialog buttons
 * stop every repeater before the listener runs.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PercentDialog implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, View.OnFocusChangeListener {

    /**
     * Moves the seek bar by one step per message on the thread whose looper it was created on, so
     * the background repeaters never touch the view themselves. Code 1 steps up, code 2 steps
     * down, and any other code is ignored.
     */
    private final class ProgressHandler extends Handler {

        protected final void post(int what, Object obj) {
            Message msg;

            // Message.obtain(this) takes a pooled message already targeted at this handler.
            msg = Message.obtain(this);
            msg.what = what;
            msg.obj = obj;
            sendMessage(msg);
        }

        protected final void postStep(boolean up) {
            post(up ? 1 : 2, null);
        }

        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    seekBar.incrementProgressBy(1);
                    break;

                case 2:
                    seekBar.incrementProgressBy(-1);
                    break;
            }
        }
    }

    /**
     * Drives auto-repeat for one button. It loops until halt() clears the flag, posting one step
     * and then sleeping 40 ms, which gives about 25 steps a second.
     */
    private final class RepeatThread extends Thread {

        private final boolean up;
        /**
         * Atomic, so a halt() from the UI thread is seen by the loop without further locking.
         */
        private final AtomicBoolean running;

        public RepeatThread(boolean up) {
            super();
            this.up = up;
            running = new AtomicBoolean(true);
        }

        public final void halt() {
            running.set(false);
        }

        public final void run() {
            while (running.get()) {
                // Any throwable, including an interrupt during the sleep, is swallowed, and the
                // loop keeps going until it is halted.
                try {
                    handler.postStep(up);
                    Thread.sleep(40);
                }
                catch (Throwable t) {
                }
            }
        }
    }

    public interface OnPercentSetListener {

        /**
         * On OK, percent is the chosen value; on Cancel or back it is the current value with
         * canceled true; on Reset it is NaN.
         */
        void onPercentSet(float percent, boolean canceled);
    }

    private final float minValue;
    private final float maxValue;
    private final float stepSize;
    private final SeekBar seekBar;
    private final TextView valueText;
    private final ProgressHandler handler;
    private final ImageButton minusButton;
    private final ImageButton plusButton;
    /**
     * Slot 0 holds the minus button's repeater and slot 1 the plus button's; null means no repeat
     * is running.
     */
    private final RepeatThread[] repeaters;
    private final OnPercentSetListener listener;
    private final View view;
    /**
     * Current value as a fraction, kept in step with the seek bar by onProgressChanged.
     */
    private float percent;

    private final void updateText() {
        // Shown multiplied by 100 with one decimal, e.g. 0.253 becomes 25.3%.
        valueText.setText(String.format("%3.1f%%", new Object[] { percent * 100f }));
    }

    private PercentDialog(Context context, float minValue, float maxValue, float initialPercent, OnPercentSetListener listener) {
        super();

        LayoutInflater inflater;
        float steps;

        this.minValue = minValue;
        this.maxValue = maxValue;

        // The start value is clamped into [minValue, maxValue], e.g. 1.5 with a range of 0 to 1
        // becomes 1.
        this.percent = initialPercent;
        if (percent > maxValue)
            percent = maxValue;
        if (percent < minValue)
            percent = minValue;

        this.listener = listener;
        this.repeaters = new RepeatThread[2];
        // Created here so it binds to the looper of the thread running the constructor; the
        // repeaters post into that looper.
        this.handler = new ProgressHandler();

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.percentage_dialog, null);

        seekBar = (SeekBar)view.findViewById(R.id.dialog_perc_id_seek);
        valueText = (TextView)view.findViewById(R.id.dialog_perc_id_txt_perc);
        plusButton = (ImageButton)view.findViewById(R.id.dialog_perc_id_btn_plus);
        minusButton = (ImageButton)view.findViewById(R.id.dialog_perc_id_btn_minus);

        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        plusButton.setOnLongClickListener(this);
        minusButton.setOnLongClickListener(this);
        plusButton.setOnTouchListener(this);
        minusButton.setOnTouchListener(this);
        plusButton.setOnFocusChangeListener(this);
        minusButton.setOnFocusChangeListener(this);

        // One step per thousandth of the range, so stepSize comes out as 0.001. For a range of 0
        // to 1, steps is 1000, the seek bar max is 1000 and each step shows as 0.1%.
        steps = (maxValue - minValue) * 100f * 10f;
        stepSize = (maxValue - minValue) / steps;
        seekBar.setMax((int)steps);
        // A start of 0.25 over a range from 0 gives progress 250. The listener is registered only
        // afterwards, so percent keeps the exact clamped start value instead of one recomputed
        // from the truncated progress.
        seekBar.setProgress((int)((percent - minValue) / stepSize));
        seekBar.setOnSeekBarChangeListener(this);

        updateText();
    }

    public static final void show(Context context, int title, float minValue, float maxValue, float initialPercent, OnPercentSetListener listener) {
        ThemedDialogBuilder builder;
        PercentDialog d;

        builder = new ThemedDialogBuilder(context);
        d = new PercentDialog(builder.getContext(), minValue, maxValue, initialPercent, listener);

        builder.setNegativeButton(R.string.common_cancel, d);
        builder.setNeutralButton(R.string.common_reset, d);
        builder.setPositiveButton(R.string.common_ok, d);

        builder.setOnCancelListener(d);

        builder.setIcon(R.drawable.icon_percent);
        builder.setTitle(title);
        builder.setView(d.view);

        builder.show();
    }

    /**
     * Starts a repeater that steps up when direction is true; the caller stores it in repeaters so
     * later events can halt it.
     */
    public final RepeatThread startRepeat(boolean direction) {
        RepeatThread t;

        t = new RepeatThread(direction);
        t.start();
        return t;
    }

    public final void onCancel(DialogInterface dialog) {
        // Treats a cancel like the Cancel button, so repeaters are halted and the listener is told
        // canceled.
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    public final void onClick(DialogInterface dialog, int which) {
        float p;

        // Halts any running repeat first, so no more steps are posted once the dialog is closing.
        for (int i = 0; i < repeaters.length; i++) {
            if (repeaters[i] != null) {
                repeaters[i].halt();
                repeaters[i] = null;
            }
        }
        if (listener != null) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    listener.onPercentSet(percent, true);
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    // NaN signals Reset rather than a value.
                    p = Float.NaN;
                    listener.onPercentSet(p, false);
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    p = percent;
                    listener.onPercentSet(p, false);
            }
        }
    }

    public final void onClick(View v) {
        int i;

        // Index 0 for minus and 1 for plus, matching the repeaters slots.
        if (v == minusButton)
            i = 0;
        else if (v == plusButton)
            i = 1;
        else
            return;
        // A click while a repeat runs only stops the repeat. A plain click moves one step, and the
        // seek bar clamps the result to 0..max.
        if (repeaters[i] != null) {
            repeaters[i].halt();
            repeaters[i] = null;
        }
        else
            seekBar.incrementProgressBy((i == 0)? -1 : 1);
    }

    public final void onFocusChange(View v, boolean hasFocus) {
        int i;

        if (v == minusButton)
            i = 0;
        else if (v == plusButton)
            i = 1;
        else
            return;
        // Losing focus stops that button's repeat, so a repeat cannot outlive the button's focus.
        if ((hasFocus == false) && (repeaters[i] != null)) {
            repeaters[i].halt();
            repeaters[i] = null;
        }
    }

    public final boolean onLongClick(View v) {
        int i;

        if (v == minusButton)
            i = 0;
        else if (v == plusButton)
            i = 1;
        else
            return false;
        // Starts a repeat only if none is running for this button. Returning false leaves the
        // press unconsumed, so the release still arrives as a click that onClick(View) uses to
        // halt it.
        if (repeaters[i] == null)
            repeaters[i] = startRepeat(i != 0);
        return false;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every change, by drag or by step, rewrites percent, e.g. min 0 with progress 253 gives
        // 0.253.
        percent = minValue + (stepSize * progress);
        updateText();
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    public final boolean onTouch(View view, MotionEvent event) {
        int i;

        if (view == minusButton)
            i = 0;
        else if (view == plusButton)
            i = 1;
        else
            return false;
        if (repeaters[i] != null) {
            try {
                int x;
                int y;

                x = (int)event.getX();
                y = (int)event.getY();
                // Coordinates are local to the button. The repeat stops on a cancel, or on a move
                // with x or y below 0 or beyond the width or height.
                if ((event.getAction() == MotionEvent.ACTION_CANCEL) ||
                    ((event.getAction() == MotionEvent.ACTION_MOVE) &&
                    ((x < 0) || (x > view.getWidth()) || (y < 0) || (y > view.getHeight())))) {
                    repeaters[i].halt();
                    repeaters[i] = null;
                }
            }
            catch (Throwable t) {
            }
        }
        // Returning false lets the button handle the touch as usual, so clicks and long clicks
        // still fire.
        return false;
    }
}
