/*
 * Shows a platform date picker in which one DateDialog instance handles all three outcomes: a
 * picked day, the added Reset button and cancellation. Each outcome is forwarded to the callback
 * together with the request code given to show. show creates that instance, sets the picker's
 * starting day and optional bounds, and then registers the instance as the date, neutral-button
 * and cancel listener.
 */
package it.medieval.blueftp;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date picker with the contract of SizeDialog: OK reports the chosen day (its first millisecond),
 * Reset reports 0, cancel reports -1. Bounds of 0 or less set no limit.
 */
public final class DateDialog implements DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    public interface DateCallback {

        void onDateSelected(int requestCode, long date);
    }

    /**
     * Formats the millisecond value with the default locale's default date style, so the time of
     * day is never shown.
     */
    public static final String formatDate(long date) {
        return DateFormat.getDateInstance().format(new Date(date));
    }

    private final DateCallback listener;
    private final int requestCode;

    private DateDialog(DateCallback listener, int requestCode) {
        super();

        this.listener = listener;
        this.requestCode = requestCode;
    }

    /**
     * An initialDate of 0 or less leaves the picker on today, because Calendar.getInstance starts
     * at the current time.
     */
    public static final void show(Context context, int title, long initialDate, long minDate, long maxDate, DateCallback listener, int requestCode) {
        DateDialog d;
        DatePickerDialog dialog;
        Calendar c;

        d = new DateDialog(listener, requestCode);
        c = Calendar.getInstance();
        if (initialDate > 0)
            c.setTimeInMillis(initialDate);

        // Calendar.MONTH is zero-based, as DatePicker's month is, so it is passed through
        // unchanged.
        dialog = new DatePickerDialog(context, d, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        if (minDate > 0)
            dialog.getDatePicker().setMinDate(minDate);
        if (maxDate > 0)
            dialog.getDatePicker().setMaxDate(maxDate);
        // The Reset button shares this instance as its listener, which is how onClick sees only
        // that button.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getText(R.string.common_reset), d);
        dialog.setOnCancelListener(d);
        dialog.setIcon(R.drawable.icon_date);
        dialog.setTitle(title);
        dialog.show();
    }

    public final void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c;

        c = Calendar.getInstance();
        // clear zeroes the time fields, so the result is local midnight of the picked day; without
        // it, a pick made at 15:42 would report 15:42 of that day.
        c.clear();
        c.set(year, month, day);
        if (listener != null)
            listener.onDateSelected(requestCode, c.getTimeInMillis());
    }

    public final void onCancel(DialogInterface dialog) {
        if (listener != null)
            listener.onDateSelected(requestCode, -1);
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Only the added Reset button comes here; OK goes to onDateSet and Cancel to onCancel.
        if (listener != null)
            listener.onDateSelected(requestCode, 0);
    }
}
