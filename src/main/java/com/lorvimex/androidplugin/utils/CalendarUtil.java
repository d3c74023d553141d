package com.lorvimex.androidplugin.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarUtil {

	/**
	 * Builds the next time the wall clock reads the given 12-hour time, in the default time zone.
	 */
	public static Calendar getCalendarAlarm(int hour, int minute, int sec, int amOrPm) {
		Calendar calendar = null;
        Calendar calNow = Calendar.getInstance(TimeZone.getDefault());

		calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		/** Check if value is not more than 12 for hour **/
		if(hour >= 12) {
			hour = 0;
		}
		if(hour <= -1) {
			hour = 1;
		}
		
		/** Check if min is more than 60 or less than 0 **/
		if(minute > 59) {
			minute = 59;
		}
		if(minute < 0) {
			minute = 1;
		}
		
		if(sec > 59) {
			sec = 59;
		}
		if(sec < 0) {
			sec = 1;
		}

        /** Set 12hours clock for hr and 60min clock for min **/
		calendar.set(Calendar.HOUR, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, sec);
		/** 0== AM, 1 == PM **/
		if(amOrPm == 1) {
			calendar.set(Calendar.AM_PM, Calendar.PM);
		} else {
			calendar.set(Calendar.AM_PM, Calendar.AM);
		}
		
		
		// An equal time also counts as passed, so the result is always after the moment of the
		// call.
		if(calendar.compareTo(calNow) <= 0) {
            /** Time is already set so we set the date alarm to be next day **/
			calendar.add(Calendar.DATE, 1);
			System.out.println("CalendarUtil calendar is lessthan 0 set date for tom ");
		} else {
			System.out.println("CalendarUtil calendar is greater than 0 set date for today!");
		}
		
		
		System.out.println(calendar.getTime());

		return calendar;
	}

	
}
