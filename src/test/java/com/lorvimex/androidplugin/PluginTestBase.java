package com.lorvimex.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.ZonedDateTime;
import java.util.Arrays;

/** Shared set-up: a running Activity that Unity has handed to the plug-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
	protected Activity activity;

	@Before
	public void startActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Tests that start a new session set this again for their new activity.
		UnityPlayer.currentActivity = activity;
	}

	/** Lets the UI thread run what was posted to it, as between two Unity frames. */
	protected static void frame() {
		// Tasks posted with a delay that has not yet passed stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	/** The device: fires the next scheduled alarm and lets its broadcast arrive. */
	protected void fireNextAlarm() {
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		frame();
	}

	protected AudioManager audio() {
		return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	protected int musicVolume() {
		return audio().getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/** The device: a text-to-speech engine whose data installer activity can be resolved. */
	protected void installTextToSpeechEngine() {
		ResolveInfo installer = new ResolveInfo();
		installer.activityInfo = new ActivityInfo();
		// Any package and name do here; only the fact that the intent resolves matters.
		installer.activityInfo.packageName = "com.example.tts";
		installer.activityInfo.name = "Installer";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), installer);
	}

	/** The user: answers the next permission dialog that the plug-in opened. */
	protected void answerPermissionRequest(int result) {
		// The permission request shows up as an activity started for result, with the requested
		// names in its extras.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		// Every requested name gets the same answer, so a mixed grant cannot be modelled with this
		// helper.
		int[] results = new int[names.length];
		Arrays.fill(results, result);
		// The names are echoed back with one result each, as the system's permission dialog
		// returns them.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
	}

	protected Notification posted(int id) {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	protected static String title(Notification notification) {
		// String.valueOf turns a missing title into "null", so an assertion fails instead of
		// throwing.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/** Epoch millis of the next time the wall clock reads hour24:minute:sec, in whole seconds. */
	protected static long nextClockTime(int hour24, int minute, int sec) {
		ZonedDateTime now = ZonedDateTime.now();
		ZonedDateTime at = now.withHour(hour24).withMinute(minute).withSecond(sec).withNano(0);
		// isAfter is strict, so a time equal to now also rolls over. At 15:00, asking for 14:30
		// gives tomorrow at 14:30. The default time zone is used.
		return (at.isAfter(now) ? at : at.plusDays(1)).toInstant().toEpochMilli();
	}
}
