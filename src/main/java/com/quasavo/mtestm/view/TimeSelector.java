/*
 * Chains two system dialogs that share one Calendar. The date dialog writes the day, and only its
 * confirmation opens the time dialog. The time dialog writes the hour and minute and then calls
 * the handler once. Cancelling either dialog ends the flow without calling the handler.
 */
package com.quasavo.mtestm.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date and then a time of day, between a start date and an optional end date (null: no
 * limit), and hands the chosen moment to the handler. A moment before the start becomes the start.
 * A null start means now.
 */
public class TimeSelector {
    public interface ResultHandler {
        void handle(Date date);
    }

    private final Context mContext;
    private final ResultHandler mHandler;
    private final Date mStart;
    private final Date mEnd;
    /**
     * Holds the date from the first dialog and the time from the second; each dialog opens with
     * the values currently stored here.
     */
    private final Calendar mSelected = Calendar.getInstance();

    public TimeSelector(Context context, ResultHandler handler, Date start, Date end, Date selected) {
        mContext = context;
        mHandler = handler;
        // A null start is fixed to the moment of construction, not to the time the dialogs are
        // shown.
        mStart = start != null ? start : new Date();
        mEnd = end;
        mSelected.setTime(selected != null ? selected : mStart);
    }

    public void show() {
        DatePickerDialog dateDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Sets only the year, month and day, so the hour and minute from the initial value
                // stay until the time dialog changes them.
                mSelected.set(year, month, dayOfMonth);
                showTime();
            }
        }, mSelected.get(Calendar.YEAR), mSelected.get(Calendar.MONTH), mSelected.get(Calendar.DAY_OF_MONTH));
        // The minimum date limits which days can be picked, but not the time on the start day; the
        // check in onTimeSet handles that case.
        dateDialog.getDatePicker().setMinDate(mStart.getTime());
        if (mEnd != null) {
            dateDialog.getDatePicker().setMaxDate(mEnd.getTime());
        }
        dateDialog.show();
    }

    private void showTime() {
        new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mSelected.set(Calendar.HOUR_OF_DAY, hourOfDay);
                mSelected.set(Calendar.MINUTE, minute);
                // Seconds are zeroed so the result is the exact minute that was picked.
                mSelected.set(Calendar.SECOND, 0);
                Date date = mSelected.getTime();
                // Example: start is 10:30 on the picked day and the user picks 09:00, so the
                // handler receives the start itself.
                if (date.before(mStart)) {
                    date = mStart;
                }
                mHandler.handle(date);
            }
        }, mSelected.get(Calendar.HOUR_OF_DAY), mSelected.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(mContext)).show();
    }
}
