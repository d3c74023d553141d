/*
 * Reads the current wall-clock time from a Calendar in the device's default time zone and returns
 * it whole or field by field, as strings or ints. It also formats a millisecond timestamp and
 * measures the time left until one. Each getter builds its own Calendar, so separate calls are
 * separate readings and can straddle a boundary: getMinute then getSecond around 10:59:59 can give
 * 59 and then 0.
 */
package com.lorvimex.androidplugin.time;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeController {
    private Context context;

    public TimeController(Context context) {
        this.context = context;
    }

    /**
     * Uses Calendar.HOUR, the 12-hour field, with noon and midnight read as 12. Fields are
     * not zero-padded: 9:05:03 AM becomes "9:5:3 AM".
     */
    public String getTime() {
        String time;
        Calendar now = Calendar.getInstance(TimeZone.getDefault());

        int hour = now.get(Calendar.HOUR) == 0 ? 12 : now.get(Calendar.HOUR);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);

        if (now.get(Calendar.AM_PM) == Calendar.AM) {
            time = hour + ":" + minute + ":" + second + " AM";
        }
        else {
            time = hour + ":" + minute + ":" + second + " PM";
        }

        return time;
    }

    public String getHour() {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());

        // Unlike getTime, this returns the raw 12-hour field, so noon and midnight give "0".
        return Integer.toString(now.get(Calendar.HOUR));
    }

    public int getIntHour() {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());

        return now.get(Calendar.HOUR);
    }

    public String getMinute() {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());

        return Integer.toString(now.get(Calendar.MINUTE));
    }

    public int getIntMinute() {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());

        return now.get(Calendar.MINUTE);
    }

    public String getSecond() {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());

        return Integer.toString(now.get(Calendar.SECOND));
    }

    public int getIntSecond() {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());

        return now.get(Calendar.SECOND);
    }

    public String getAmOrPm() {
        String time;
        Calendar now = Calendar.getInstance(TimeZone.getDefault());

        if (now.get(Calendar.AM_PM) == Calendar.AM) {
            time = "AM";
        }
        else {
            time = "PM";
        }

        return time;
    }

    public int getIntAmOrPm() {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());

        // Returns Calendar.AM (0) or Calendar.PM (1).
        return now.get(Calendar.AM_PM);
    }

    public String getFormattedDateFromTimestamp(long timestampInMilliSeconds)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(timestampInMilliSeconds);
        // HH is the 24-hour field and SSS is milliseconds; the Date is formatted in the
        // formatter's default time zone, so a timestamp of 0 on a UTC device gives "1970-01-01
        // 00:00:00.000".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String date = formatter.format(calendar.getTime());
        System.out.println(date);
        return date;
    }

    public long getTimeRemaining(long targetTime) {
        Calendar calNow = Calendar.getInstance(TimeZone.getDefault());

        // Positive while the target epoch-millisecond time is still ahead and negative once it has
        // passed: a target of now plus 90000 gives about 90000.
        return targetTime - calNow.getTimeInMillis();
    }
}
