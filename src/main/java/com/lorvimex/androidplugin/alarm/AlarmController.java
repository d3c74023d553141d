package com.lorvimex.androidplugin.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorvimex.androidplugin.notification.NotificationController;
import com.lorvimex.androidplugin.notification.NotificationPublisher;
import com.lorvimex.androidplugin.sql.AlarmData;
import com.lorvimex.androidplugin.sql.LocalNotificationDBHelper;
import com.lorvimex.androidplugin.utils.CalendarUtil;

/**
 * Repeating alarms that post a notification each time they fire, kept in LocalNotificationDBHelper
 * so that they can all be stopped later.
 */
public class AlarmController extends NotificationController {

	private AlarmManager alarmManager;
	private LocalNotificationDBHelper db;

	@Override
	public void init() {
		// init must run before any other method here; alarmManager and db stay null until it does.
		super.init();
		alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		db = new LocalNotificationDBHelper(getActivity());
	}

	/**
	 * First fires at the next hour:minute:sec (amOrPm 0 = AM, 1 = PM), then every interval
	 * milliseconds; a stored alarm with the same request code is replaced.
	 */
	public void setInExactRepeatingAlarm(int requestCode, int hour, int minute, int sec, int amOrPm, long interval, String title, String message, String tickerMessage) {
		// The request code is also the notification id, so a fired alarm posts under that same id.
		Notification mNotification = createSimpleNotification(requestCode, title, message, tickerMessage, true, true);

		Intent notificationIntent = new Intent(getActivity(), NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, mNotification);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);
		// An equal intent with the same request code yields the same PendingIntent, so a second
		// call replaces the scheduled alarm instead of adding one.
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(getActivity(), requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Epoch millis of the next such wall-clock time; the same value is stored below as the
		// target time.
		long firstTrigger = CalendarUtil.getCalendarAlarm(hour, minute, sec, amOrPm).getTimeInMillis();
		// Inexact, so the system may shift each firing; RTC_WAKEUP wakes the device.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTrigger, interval, mPendingIntent);

		// Written with id 0. Interval and times are stored as decimal text and isRepeating as
		// "true".
		db.addAlarm(new AlarmData(0, title, String.valueOf(requestCode), String.valueOf(true), String.valueOf(interval),
				String.valueOf(System.currentTimeMillis()), String.valueOf(firstTrigger)));
	}

	/**
	 * Cancels the alarm's schedule and its shown notification, and forgets it.
	 */
	public void cancelAlarm(int requestCode) {
		// Drops both the scheduled alarm and any notification already posted under this code.
		cancelScheduledNotification(requestCode, 0);
		db.deleteAlarmByRequestCode(String.valueOf(requestCode));
	}

	/**
	 * Only alarms stored through setInExactRepeatingAlarm are stopped. Each stored request code
	 * must parse as an int, or parseInt throws.
	 */
	public void stopAlarm() {
		for (AlarmData alarmData : db.getAllAlarms()) {
			cancelAlarm(Integer.parseInt(alarmData.getRequestCode()));
		}
	}
}
