/*
 * Drives AlarmController through the AlarmTest harness and checks three places together:
 * Robolectric's shadow AlarmManager, the rows in LocalNotificationDBHelper, and the notifications
 * posted when an alarm fires.
 */
package com.lorvimex.androidplugin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;

import com.lorvimex.androidplugin.PluginTestBase;
import com.lorvimex.androidplugin.sql.AlarmData;
import com.lorvimex.androidplugin.sql.LocalNotificationDBHelper;
import com.lorvimex.androidplugin.test.AlarmTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

public class AlarmJobsTest extends PluginTestBase {

	@Test
	public void setAlarmSchedulesStoresAndPostsEachTimeItFires() {
		// The harness sets request code 117 for 14:30:00 with a two-minute interval, as the
		// assertions below read back.
		new AlarmTest(activity).setAlarm();

		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(120000, alarm.interval);
		// nextClockTime returns whole seconds, so one second of slack accepts a trigger with
		// leftover milliseconds.
		assertTrue(Math.abs(alarm.triggerAtTime - nextClockTime(14, 30, 0)) < 1000);
		AlarmData stored = new LocalNotificationDBHelper(activity).getAlarmByRequestCode("117");
		assertEquals("AUP Alarm Clock", stored.getAlarmName());
		assertEquals("120000", stored.getInterval());
		assertEquals(String.valueOf(alarm.triggerAtTime), stored.getTargetTime());

		// The request code doubles as the notification id, so the alarm's broadcast posts
		// notification 117.
		fireNextAlarm();
		assertEquals("AUP Alarm Clock", title(posted(117)));
	}

	@Test
	public void cancelAlarmRemovesScheduleNotificationAndRow() {
		AlarmTest harness = new AlarmTest(activity);
		harness.setAlarm();
		// Firing first gives a shown notification, so the null check below proves cancelAlarm
		// removes it too.
		fireNextAlarm();

		harness.cancelAlarm();

		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertNull(posted(117));
		assertEquals(0, new LocalNotificationDBHelper(activity).getAlarmsCount());
	}

	@Test
	public void stopAlarmStopsEveryStoredAlarm() {
		AlarmTest harness = new AlarmTest(activity);
		harness.setAlarm();
		// AlarmTest's controller is the fragment under this tag; the cast requires it to be an
		// AlarmController.
		AlarmController controller = (AlarmController) activity.getFragmentManager().findFragmentByTag("notificationController");
		controller.setInExactRepeatingAlarm(118, 7, 0, 0, 0, 60000, "Second", "m", "t");
		assertEquals(2, alarms().getScheduledAlarms().size());

		harness.stopAlarm();

		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(0, new LocalNotificationDBHelper(activity).getAlarmsCount());
	}

	@Test
	public void settingTheSameRequestCodeAgainReplacesTheAlarm() {
		AlarmTest harness = new AlarmTest(activity);
		harness.setAlarm();
		// The second PendingIntent has the same request code and FLAG_UPDATE_CURRENT, so
		// AlarmManager replaces the first, and the helper keeps one row.
		harness.setAlarm();

		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(1, new LocalNotificationDBHelper(activity).getAlarmsCount());
	}

	@Test
	public void databaseCalls() {
		LocalNotificationDBHelper db = new LocalNotificationDBHelper(activity);
		db.addAlarm(new AlarmData(0, "a", "5", "true", "10", "1", "2"));
		db.addAlarm(new AlarmData(0, "b", "6", "false", "0", "3", "4"));
		// A second row with request code 5; the count of 2 below shows the helper keeps one row
		// per request code, holding the later values.
		db.addAlarm(new AlarmData(0, "a2", "5", "true", "20", "5", "6"));

		List<AlarmData> all = db.getAllAlarms();
		assertEquals(2, db.getAlarmsCount());
		assertEquals(2, all.size());
		AlarmData five = db.getAlarmByRequestCode("5");
		assertEquals("a2", five.getAlarmName());
		assertEquals("20", five.getInterval());
		assertEquals("b", db.getAlarm(db.getAlarmByRequestCode("6").getId()).getAlarmName());

		five.setAlarmName("renamed");
		// updateAlarm returns the number of rows changed, 1 here.
		assertEquals(1, db.updateAlarm(five));
		assertEquals("renamed", db.getAlarm(five.getId()).getAlarmName());

		db.deleteAlarm(five);
		assertNull(db.getAlarmByRequestCode("5"));
		db.deleteAlarmByRequestCode("6");
		assertEquals(0, db.getAlarmsCount());
	}
}
