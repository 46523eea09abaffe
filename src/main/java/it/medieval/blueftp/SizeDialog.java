/*
 * Lets the user choose a byte size up to 2 GiB on a 3000-step slider with a logarithmic scale,
 * optionally within a minimum or a maximum, and reports it through OnSizeListener with a request
 * code. The constructor clamps its inputs and positions the slider. Each user drag converts
 * progress back to a size and refreshes both the label and the enabled state of the OK button.
 * show() attaches the OK button only after the dialog is shown, and until then updateButton does
 * nothing.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import it.medieval.blueftp.utily.Utily;

public final class SizeDialog implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    public interface OnSizeListener {

        void onSizeSelected(int id, long size);
    }

    public static final String formatSize(long size) {
        // Sizes of 1024 and up get a scaled form plus the byte form in parentheses; smaller sizes
        // get only the byte form.
        return (size >= 1024)? (Utily.sizeString(size) + " (" + Utily.byteString(size) + ")") : Utily.byteString(size);
    }

    /**
     * Maps progress p in 1..2999 to 2 GiB times e to the power 14*(p/3000 - 1). So 3000 gives
     * 2147483648 bytes, 1500 about 1.96 million and 1 about 1.8 thousand, while 0 and below give
     * 0.
     */
    private static final long progressToSize(long progress) {
        return (progress <= 0)?
            0 :
            ((progress >= 3000)? (long)(2048f * 1024f * 1024f) : (long)(2048.0 * 1024.0 * 1024.0 * Math.exp(((((double)progress / 3000.0) - 1.0) * 14.0))));
    }

    /**
     * Truncating inverse of progressToSize, so a size may map back one step low; 2 GiB and above
     * give 3000. Sizes under about 1.8 thousand bytes come out negative, and the seek bar clamps
     * these to 0.
     */
    private static final long sizeToProgress(long size) {
        return (size <= 0)? 0 : ((size >= (long)(2048f * 1024f * 1024f)) ? 3000 : (long)(3000 * (1f + (Math.log((double)size / (double)(2048f * 1024f * 1024f)) / 14f))));
    }

    private final int requestCode;
    private final SeekBar slider;
    private final TextView sizeText;
    private final View view;
    private final OnSizeListener listener;
    /**
     * 0 means no bound.
     */
    private final long minSize;
    private final long maxSize;
    private long sizeValue;
    private Button okButton;

    private SizeDialog(Context context, long initialSize, long minSize, long maxSize, OnSizeListener listener, int requestCode) {
        super();

        LayoutInflater inflater;
        long size;
        long min;
        long max;

        // Bounds and start value are clamped to 0..2 GiB, so a -1 meaning unset becomes 0, which
        // means no bound.
        min = (minSize < 0)? 0 : ((minSize > (long)(2048f * 1024f * 1024f))? (long)(2048f * 1024f * 1024f) : minSize);
        max = (maxSize < 0)? 0 : ((maxSize > (long)(2048f * 1024f * 1024f))? (long)(2048f * 1024f * 1024f) : maxSize);
        size = (initialSize < 0)? 0 : ((initialSize > (long)(2048f * 1024f * 1024f))? (long)(2048f * 1024f * 1024f) : initialSize);

        sizeValue = size;
        this.minSize = min;
        this.maxSize = max;
        this.listener = listener;
        this.requestCode = requestCode;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.size_dialog, null);
        slider = (SeekBar)view.findViewById(R.id.dialog_size_id_seek);
        sizeText = (TextView)view.findViewById(R.id.dialog_size_id_text);

        slider.setMax(3000);
        slider.setProgress((int)sizeToProgress(size));
        // The secondary progress marks whichever bound is set, and the minimum takes precedence.
        if (min > 0)
            slider.setSecondaryProgress((int)sizeToProgress(min));
        else if (max > 0)
            slider.setSecondaryProgress((int)sizeToProgress(max));
        slider.setOnSeekBarChangeListener(this);
        updateText();
    }

    /**
     * OK stays enabled for size 0, which means undefined. A positive size must lie within every
     * positive bound, e.g. with minSize 1000 a size of 500 disables OK. Synchronized with attach
     * because both use okButton.
     */
    private final synchronized void updateButton() {
        Button b;
        boolean f;
        long s;

        b = okButton;
        if (b != null) {
            s = sizeValue;
            f = true;
            if (s > 0) {
                if ((minSize > 0) && (s < minSize))
                    f = false;
                if (f && (maxSize > 0) && (s > maxSize))
                    f = false;
            }
            b.setEnabled(f);
        }
    }

    private final synchronized void attach(Dialog d) {
        try {
            if (d != null) {
                // android.R.id.button1 is the positive button of an AlertDialog.
                okButton = (Button)d.findViewById(android.R.id.button1);
                updateButton();
            }
        }
        catch (Throwable t) {
        }
    }

    private final void updateText() {
        if (sizeValue > 0)
            sizeText.setText(formatSize(sizeValue));
        else
            sizeText.setText(R.string.common_undefined);
    }

    public static final void show(Context context, int title, long initialSize, long minSize, long maxSize, OnSizeListener listener, int requestCode) {
        SizeDialog d;
        AlertDialog.Builder builder;
        AlertDialog dialog;

        d = new SizeDialog(context, initialSize, minSize, maxSize, listener, requestCode);

        builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(R.string.common_cancel, d);
        builder.setNeutralButton(R.string.common_reset, d);
        builder.setPositiveButton(R.string.common_ok, d);
        builder.setOnCancelListener(d);
        builder.setIcon(R.drawable.icon_size);
        builder.setTitle(title);
        builder.setView(d.view);
        dialog = builder.create();
        dialog.show();

        // Attached after show(), once the dialog's buttons exist.
        d.attach(dialog);
    }

    public final void onCancel(DialogInterface dialog) {
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Reset reports 0, OK reports the slider size, and Cancel or back reports -1, which
     * SearchDialog's onSizeSelected ignores.
     */
    public final void onClick(DialogInterface dialog, int which) {
        long size;

        if (listener != null) {
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    size = 0;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    size = sizeValue;
                    break;

                default:
                    size = -1;
                    break;
            }
            listener.onSizeSelected(requestCode, size);
        }
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags change sizeValue, so the exact starting size is kept until the user moves the
        // slider.
        if (fromUser) {
            sizeValue = progressToSize(progress);
            updateText();
            updateButton();
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
