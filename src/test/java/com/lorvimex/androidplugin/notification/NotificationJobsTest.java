/*
 * Drives NotificationPlugin and its NotificationController fragment the way a Unity host would,
 * then acts as the device by firing alarms and as the user by tapping a notification. Checks cover
 * trigger times, posted notification content, cancelling and loading saved request codes,
 * persistence across a new Activity, the opened-from-notification flag, LocalNotificationService,
 * and the LocalNotificationTest harness's twelve alarms.
 */
package com.lorvimex.androidplugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;

import com.lorvimex.androidplugin.PluginTestBase;
import com.lorvimex.androidplugin.test.LocalNotificationTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

public class NotificationJobsTest extends PluginTestBase {

	/**
	 * Each load callback appends here, with "fail" standing for NotificationLoadFail.
	 */
	private final List<String> loaded = new ArrayList<String>();

	private void startPlugin() {
		new NotificationPlugin();
		NotificationPlugin.init();
		// frame runs what init posted to the UI thread before the listener is set and the
		// controller is looked up.
		frame();
		NotificationPlugin.setNotificationCallbackListener(new INotificationCallback() {
			public void NotificationLoadComplete(String requestCodes) {
				loaded.add(requestCodes);
			}

			public void NotificationLoadFail() {
				loaded.add("fail");
			}
		});
	}

	private NotificationController controller() {
		return (NotificationController) activity.getFragmentManager().findFragmentByTag("notificationController");
	}

	@Test
	public void delayedNotificationIsPostedWhenItsAlarmFires() {
		startPlugin();
		long before = System.currentTimeMillis();
		// The delay 5 is in minutes: the trigger lies between the call's start plus 300000 ms and
		// its end plus 300000 ms. The last argument, 42, becomes the notification id.
		NotificationPlugin.scheduleNotification("Reward", "Come back", "Chest ready", 5, true, true, 42);

		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 5 * 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 5 * 60000);
		fireNextAlarm();
		Notification posted = posted(42);
		assertEquals("Reward", title(posted));
		assertEquals("Come back", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals("Chest ready", String.valueOf(posted.tickerText));
	}

	@Test
	public void specificNotificationFiresAtTheNextClockTime() {
		startPlugin();
		// Hour 0 with the PM flag 1 and minute 15 gives 12:15:00, compared in whole seconds; 7 is
		// the notification id.
		NotificationPlugin.scheduleSpecificNotification("Lunch", 7, 0, 15, 0, 1, "Eat", "Lunch!", false, false);

		assertEquals(nextClockTime(12, 15, 0) / 1000, alarms().peekNextScheduledAlarm().triggerAtTime / 1000);
		fireNextAlarm();
		assertEquals("Lunch", title(posted(7)));
	}

	@Test
	public void controllerSchedulesAtAnEpochTimeAndRepeating() {
		startPlugin();
		long target = System.currentTimeMillis() + 3600000;
		controller().scheduleNotification("Epoch", 1, System.currentTimeMillis(), target, "m", "t", false, false, 0);
		// An epoch target is used exactly as the alarm's trigger time.
		assertEquals(target, alarms().peekNextScheduledAlarm().triggerAtTime);

		Notification repeating = controller().createSimpleNotification(2, "Again", "m", "t", false, false);
		long elapsed = SystemClock.elapsedRealtime();
		controller().scheduleRepeatingNotification("Again", 2, repeating, 1000, 0);
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		// The repeating form uses elapsed time, not wall-clock time: the trigger is
		// elapsedRealtime plus the 1000 ms interval, and the equality holds because Robolectric's
		// clock does not advance between the read and the call.
		assertEquals(elapsed + 1000, alarm.triggerAtTime);
		assertEquals(1000, alarm.interval);
		fireNextAlarm();
		assertEquals("Again", title(posted(2)));
	}

	@Test
	public void cancellingOneLeavesTheOthersAndClearingRemovesAll() {
		startPlugin();
		NotificationPlugin.scheduleNotification("A", "m", "t", 1, false, false, 1);
		NotificationPlugin.scheduleNotification("B", "m", "t", 2, false, false, 2);
		NotificationPlugin.scheduleNotification("C", "m", "t", 3, false, false, 3);
		// The earliest alarm, request code 1, fires, so cancelling it must also remove a shown
		// notification.
		fireNextAlarm();

		NotificationPlugin.cancelScheduledNotification(1);
		assertNull(posted(1));
		assertEquals(2, alarms().getScheduledAlarms().size());
		NotificationPlugin.loadNotification();
		// Load passes the remaining request codes as a list's text, in no fixed order.
		assertTrue(loaded.get(0).equals("[2, 3]") || loaded.get(0).equals("[3, 2]"));

		NotificationPlugin.clearAllScheduledNotification();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		NotificationPlugin.loadNotification();
		// After clearing, load completes with an empty string rather than failing.
		assertEquals("", loaded.get(1));
	}

	@Test
	public void savedRequestCodesLoadInANewSession() {
		startPlugin();
		NotificationPlugin.loadNotification();
		// With nothing ever saved in a fresh store, load reports a fail instead.
		assertEquals("fail", loaded.get(0));
		NotificationPlugin.scheduleNotification("A", "m", "t", 1, false, false, 77);

		// A new Activity stands for a new session; the request code saved before is still loaded.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		startPlugin();
		NotificationPlugin.loadNotification();
		assertEquals("[77]", loaded.get(1));
	}

	@Test
	public void openingFromANotificationTapIsTold() {
		startPlugin();
		assertEquals(0, NotificationPlugin.isOpenUsingNotification());
		NotificationPlugin.scheduleNotification("Tap me", "m", "t", 1, false, false, 5);
		fireNextAlarm();

		// The notification's tap intent launches the next Activity, and the new init sees it and
		// sets the flag to 1.
		Intent tap = shadowOf(posted(5).contentIntent).getSavedIntent();
		activity = Robolectric.buildActivity(Activity.class, tap).setup().get();
		UnityPlayer.currentActivity = activity;
		startPlugin();
		assertEquals(1, NotificationPlugin.isOpenUsingNotification());
	}

	@Test
	public void localNotificationServiceStartsAndBinds() {
		ServiceController<LocalNotificationService> service = Robolectric.buildService(LocalNotificationService.class).create();
		// The service returns START_NOT_STICKY, and its binder hands back the same service
		// instance.
		assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(new Intent(), 0, 1));
		LocalNotificationService.MyBinder binder = (LocalNotificationService.MyBinder) service.get().onBind(new Intent());
		assertSame(service.get(), binder.getService());
		service.destroy();
	}

	@Test
	public void localNotificationTestSchedulesItsTwelve() {
		LocalNotificationTest harness = new LocalNotificationTest(activity);
		frame();
		harness.setNotification();

		List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(12, scheduled.size());
		for (int i = 0; i < 12; i++) {
			// Alarm i is expected at 21:50 plus 5 times i minutes with request code 8879 + i; i =
			// 2 gives 1320 minutes, 22:00, and i = 11 gives 1365 minutes, 22:45.
			int minutes = 21 * 60 + 50 + 5 * i;
			long expected = nextClockTime(minutes / 60, minutes % 60, 0) / 1000;
			boolean found = false;
			for (ScheduledAlarm alarm : scheduled) {
				// Matches by second and request code, since the order of the shadow's list is not
				// relied on.
				found |= alarm.triggerAtTime / 1000 == expected && shadowOf(alarm.operation).getRequestCode() == 8879 + i;
			}
			assertTrue("request code " + (8879 + i), found);
		}
		assertFalse(shadowOf(scheduled.get(0).operation).isCanceled());
	}
}
