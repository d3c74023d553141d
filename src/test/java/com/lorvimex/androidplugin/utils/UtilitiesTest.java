/*
 * Round-trips values through the named store "prefs" with SaveController, reading them back
 * through a second instance so that they must outlive the writer. Also checks list-to-string
 * joining and how CalendarUtil places and clamps a 12-hour alarm.
 */
package com.lorvimex.androidplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvimex.androidplugin.PluginTestBase;

import org.junit.Test;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

public class UtilitiesTest extends PluginTestBase {

	@Test
	public void saveLoadRemoveAndClear() {
		SaveController save = new SaveController(activity);
		save.saveIntData("prefs", "level", 5);
		save.saveStringData("prefs", "name", "ada");
		// The duplicate "1" is stored as a set: it loads back as {"1","2"}, compared without
		// order.
		save.saveArrayString("prefs", "codes", new ArrayList<String>(Arrays.asList("1", "2", "1")));

		SaveController reloaded = new SaveController(activity);
		assertEquals(5, reloaded.loadIntData("prefs", "level"));
		assertEquals("ada", reloaded.loadStringData("prefs", "name"));
		assertEquals(new HashSet<String>(Arrays.asList("1", "2")), new HashSet<String>(reloaded.loadArrayString("prefs", "codes")));

		reloaded.removeSharedPrefValue("prefs", "level");
		// A removed int reads back as 0, and the other keys in the store are left intact.
		assertEquals(0, reloaded.loadIntData("prefs", "level"));
		assertEquals("ada", reloaded.loadStringData("prefs", "name"));
		reloaded.clearAllSharedPrefValue("prefs");
		// After clearing, a string reads back as "" and the list reads back as null.
		assertEquals("", reloaded.loadStringData("prefs", "name"));
		assertNull(reloaded.loadArrayString("prefs", "codes"));
	}

	@Test
	public void intListToStringDropsTheTrailingDelimiter() {
		SaveController save = new SaveController(activity);
		// Items are joined with no trailing delimiter, and an empty list gives "".
		assertEquals("1,2", save.convertIntArrayListToString(new ArrayList<Integer>(Arrays.asList(1, 2)), ","));
		assertEquals("1, 2", save.convertIntArrayListToString(new ArrayList<Integer>(Arrays.asList(1, 2)), ", "));
		assertEquals("", save.convertIntArrayListToString(new ArrayList<Integer>(), ","));
	}

	private static Calendar alarmAt(ZonedDateTime time) {
		// Converts a 24-hour time to the 12-hour hour plus a PM flag of 1; for example, 14:30:00
		// becomes hour 2, minute 30, second 0, flag 1.
		return CalendarUtil.getCalendarAlarm(time.getHour() % 12, time.getMinute(), time.getSecond(), time.getHour() >= 12 ? 1 : 0);
	}

	@Test
	public void calendarAlarmIsTodayWhenAheadAndTomorrowWhenPassed() {
		ZonedDateTime now = ZonedDateTime.now();
		// An alarm 2 minutes ahead lands today, 1 to 3 minutes away. One 2 minutes behind rolls to
		// the next day, between 23 and 24 hours away. The margins absorb the time between the two
		// clock reads.
		long soon = alarmAt(now.plusMinutes(2)).getTimeInMillis() - System.currentTimeMillis();
		long passed = alarmAt(now.minusMinutes(2)).getTimeInMillis() - System.currentTimeMillis();
		assertTrue(soon > 60000 && soon < 3 * 60000);
		assertTrue(passed > 23 * 3600000L && passed < 24 * 3600000L);
	}

	@Test
	public void calendarAlarmClampsOutOfRangeFields() {
		// Out-of-range fields come back as asserted: hour 12 becomes 0, and 60 minutes or 60
		// seconds becomes 59. Negative fields become 1, and the flag 1 gives PM.
		Calendar high = CalendarUtil.getCalendarAlarm(12, 60, 60, 0);
		assertEquals(Arrays.asList(0, 59, 59, Calendar.AM), Arrays.asList(high.get(Calendar.HOUR), high.get(Calendar.MINUTE), high.get(Calendar.SECOND), high.get(Calendar.AM_PM)));
		Calendar low = CalendarUtil.getCalendarAlarm(-1, -1, -1, 1);
		assertEquals(Arrays.asList(1, 1, 1, Calendar.PM), Arrays.asList(low.get(Calendar.HOUR), low.get(Calendar.MINUTE), low.get(Calendar.SECOND), low.get(Calendar.AM_PM)));
	}
}
