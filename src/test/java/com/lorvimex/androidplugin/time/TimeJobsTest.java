/*
 * Checks that TimePlugin's clock text matches its separate string and int field getters, and tests
 * TimeController's timestamp formatting and countdown. The loop reads the text, both field sets
 * and the text again, and retries up to five times while the two text reads differ, so a second
 * ticking over between calls does not fail the comparison.
 */
package com.lorvimex.androidplugin.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvimex.androidplugin.PluginTestBase;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;

public class TimeJobsTest extends PluginTestBase {

	@Test
	public void currentTimeAsTextAndEachField() {
		// The instance is created only so that the static getters below can be used.
		new TimePlugin();
		String before, fields, ints, after;
		int tries = 0;
		do {
			before = TimePlugin.getTime();
			// The hour fields count 0 to 11; the clock text reads 12 for their 0.
			fields = ("0".equals(TimePlugin.getHour()) ? "12" : TimePlugin.getHour()) + ":" + TimePlugin.getMinute() + ":" + TimePlugin.getSecond() + " " + TimePlugin.getAmOrPm();
			// An int AM/PM value of 1 means PM; any other value is read as AM.
			ints = (TimePlugin.getIntHour() == 0 ? 12 : TimePlugin.getIntHour()) + ":" + TimePlugin.getIntMinute() + ":" + TimePlugin.getIntSec() + " " + (TimePlugin.getIntAmOrPm() == 1 ? "PM" : "AM");
			after = TimePlugin.getTime();
		} while (!before.equals(after) && ++tries < 5);

		// The pattern allows no leading zero on the hour but allows one-digit minutes and seconds,
		// for example "9:5:7 AM".
		assertTrue(before, before.matches("([1-9]|1[0-2]):[0-5]?[0-9]:[0-5]?[0-9] (AM|PM)"));
		assertEquals(before, fields);
		assertEquals(before, ints);
	}

	@Test
	public void formattedDateAndTimeRemaining() {
		TimeController time = new TimeController(activity);
		// The stamp is built in the system zone, so the formatted text reads back as local time;
		// 6,000,000 ns is 6 ms, which gives ".006".
		long stamp = LocalDateTime.of(2000, 1, 2, 13, 4, 5, 6000000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		assertEquals("2000-01-02 13:04:05.006", time.getFormattedDateFromTimestamp(stamp));

		long remaining = time.getTimeRemaining(System.currentTimeMillis() + 60000);
		// The remaining time is the target minus the current time, so a target 60 s ahead gives at
		// most 60000; the lower bound allows a second of delay, and a past target comes out
		// negative.
		assertTrue(remaining > 59000 && remaining <= 60000);
		assertTrue(time.getTimeRemaining(System.currentTimeMillis() - 60000) < 0);
	}
}
