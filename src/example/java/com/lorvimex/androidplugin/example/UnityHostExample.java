package com.lorvimex.androidplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.lorvimex.androidplugin.notification.NotificationPlugin;
import com.lorvimex.androidplugin.speech.ISpeech;
import com.lorvimex.androidplugin.speech.SpeechPlugin;
import com.lorvimex.androidplugin.time.TimePlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: plays Unity's part under Robolectric, which plays the device's. It calls the bridges
 * as a Unity script would, lets the UI thread run between calls as Unity's frames do, and prints
 * what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The plug-in is handed the activity here, as Unity would do it; it is set before the
		// first bridge call.
		UnityPlayer.currentActivity = activity;
		new TimePlugin();
		new NotificationPlugin();
		new SpeechPlugin();

		System.out.println("TimePlugin.getTime(): " + TimePlugin.getTime());

		NotificationPlugin.init();
		// Work that init posts to the UI thread only runs during a frame, so one runs before
		// anything is scheduled.
		frame();
		// A delay of 5 means 5 minutes, so the alarm is due 300000 ms from now; 42 is the
		// notification id read back below.
		NotificationPlugin.scheduleNotification("Daily reward", "Your chest is ready", "Reward!", 5, true, true, 42);
		frame();
		// The device: the alarm comes due and fires.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE));
		// Only one alarm is scheduled at this point, so the next one is this notification's.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		frame();
		Notification posted = shadowOf((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE)).getNotification(42);
		System.out.println("Posted notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE));

		// The player has let the game use the microphone.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		SpeechPlugin.init();
		frame();
		SpeechPlugin.setSpeechEventListener(new ISpeech() {
			public void ReadyForSpeech(String message) {}
			public void BeginningOfSpeech(String message) {}
			public void EndOfSpeech(String message) {}
			public void Results(String message) {
				System.out.println("ISpeech.Results: " + message);
			}
			public void Error(int error) {}
			public void ShowExtraSupportedLanguage(String languages) {}
			public void SpeechSearchComplete(String message) {}
			public void SpeechSearchFail(String message) {}
		});
		SpeechPlugin.startListening(2);
		// The recognizer is looked up only after this frame, so startListening has had a chance to
		// run first.
		frame();
		// The device: the recognizer hears two candidate phrases.
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("open the door", "open the drawer")));
		// The results go to the latest recognizer; the listener set above prints what Results
		// receives.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		frame();
	}

	/**
	 * One Unity frame: runs everything on the main looper that is due now.
	 */
	private static void frame() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
