/*
 * Stores a moment as separate local year, month, day, hour and minute fields so they can be edited
 * one at a time, and turns them back into a Calendar or a millisecond timestamp. all_day and
 * interval_end decide how loadToCalendar rebuilds the moment. init records whether the fields came
 * from a real timestamp or a later edit rather than the current-time default.
 */
package com.ralreren.utilities.helpers;

import androidx.annotation.NonNull;

import com.ralreren.utilities.SC;

import java.util.Calendar;

/**
 * Holds a timestamp split into local date and time fields.
 */
public final class TimestampHelper {

    public boolean all_day;
    public boolean interval_end;

    public int year, month, date, hour, minute;

    /**
     * False only while the fields still hold the current time filled in by the constructor's
     * sentinel case and nothing has changed them since.
     */
    private boolean init;

    public TimestampHelper(final long time, final boolean all_day, final boolean interval_end)
    {
        Calendar calendar;

        this.all_day      = all_day;
        this.interval_end = interval_end;

        /* Integer.MIN_VALUE marks an unset timestamp, which starts from the current time */
        if (time == Integer.MIN_VALUE) {
            calendar = Calendar.getInstance();
            init     = false;
        } else {
            calendar = SC.calendarLocalInstance(time);
            init     = true;
        }
        year   = calendar.get(Calendar.YEAR);
        // MONTH is Calendar's zero-based value; setDate and compareDate expect the same
        // convention.
        month  = calendar.get(Calendar.MONTH);
        date   = calendar.get(Calendar.DATE);
        hour   = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

    }

    /* These setters mark the helper as initialized whenever a field changes. */
    public final boolean setDate( final int year, final int month, final int date )
    {
        // Returns true only when a value actually changes, and only then sets init. Setting the
        // same date again leaves init as it was.
        if (this.year != year || this.month != month || this.date != date) {
            this.year  = year;
            this.month = month;
            this.date  = date;
            return init = true;
        }
        return false;
    }

    public final boolean setTime( final int hour, final int minute )
    {
        if (this.hour != hour || this.minute != minute) {
            this.hour   = hour;
            this.minute = minute;
            return init = true;
        }
        return false;
    }

    public final Calendar localCalendar() {
        Calendar calendar = SC.calendarLocalZeroInstance();

        loadToCalendar(calendar);

        return calendar;
    }

    public final long getLocalTimestamp()
    {
        Calendar calendar = SC.calendarLocalZeroInstance();

        loadToCalendar(calendar);

        return calendar.getTimeInMillis();
    }

    private void loadToCalendar( final Calendar calendar )
    {
        // All-day values ignore hour and minute. For an interval end, one day is added and one
        // millisecond subtracted, so a day starting at midnight ends at 23:59:59.999 of that same
        // day and the range covers the whole last day.
        if (all_day) {
            calendar.set(year, month, date);

            if (interval_end) {
                calendar.add(Calendar.DATE, 1);
                calendar.add(Calendar.MILLISECOND, -1);
            }
        } else {
            calendar.set(year, month, date, hour, minute);
        }
    }

    public final boolean isInit() { return init; }

    public final int compareDate(final int year, final int month, final int date)
    {
        // Only the date fields are set on the two calendars, so this helper's hour and minute take
        // no part. The result is -1, 0 or 1, taken from the sign of the millisecond difference, as
        // this date is before, equal to or after the given one.
        Calendar mine = SC.calendarLocalZeroInstance(), thats = SC.calendarLocalZeroInstance();

        mine.set(Calendar.YEAR, this.year);
        mine.set(Calendar.MONTH, this.month);
        mine.set(Calendar.DATE, this.date);
        thats.set(Calendar.YEAR, year);
        thats.set(Calendar.MONTH, month);
        thats.set(Calendar.DATE, date);

        long comparison_val = mine.getTimeInMillis() - thats.getTimeInMillis();

        if (comparison_val == 0) {
            return 0;
        }
        return comparison_val < 0? -1 : 1;
    }

    @Override
    @NonNull
    public final String toString() {
        // Fields print as stored, so the month is the zero-based Calendar value.
        return String.format("%04d.%02d.%02d, %02d:%02d",
                year,
                month,
                date,
                hour,
                minute);
    }
}
