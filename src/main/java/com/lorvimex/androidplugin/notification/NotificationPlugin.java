/*
 * Static entry points for Unity that forward each request to a single NotificationController
 * fragment on the activity's UI thread. The constructor must run first to capture
 * UnityPlayer.currentActivity. init must run before the other calls, because they dereference
 * notificationController. The isDebug flag controls whether Toasts are shown and becomes the 1 or
 * 0 debug argument passed to the controller. isOpenUsingNotification is the only call that returns
 * a value, and it blocks until the UI thread has produced it.
 */
package com.lorvimex.androidplugin.notification;

import android.app.Activity;
import android.app.FragmentManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class NotificationPlugin {
	/**
	 * Kept static so the static methods can reach it. Only the constructor sets it.
	 */
	private static Activity activity;
	private static NotificationController notificationController;
	private static boolean isDebug = true;
	
	public NotificationPlugin() {
		activity = UnityPlayer.currentActivity;
	}
	
	/**
	 * Any nonzero value enables debug mode; only 0 disables it.
	 */
	public static void SetDebug(final int val) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(val == 0){
					isDebug = false;
				}else{
					isDebug = true;
					Toast.makeText(activity, "[NotificationPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Adds the controller as a fragment without a view. commit is asynchronous, so the
	 * controller's init runs from onActivityCreated only after the transaction executes.
	 */
	public static void init() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				notificationController = new NotificationController();
				
				FragmentManager fm = activity.getFragmentManager();
				fm.beginTransaction().add(notificationController, "notificationController").commit();
				
				if(isDebug)
					Toast.makeText(activity, "[NotificationPlugin] init", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void loadNotification() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// loadAlarms replaces the controller's in-memory code list and reports through the
				// callback, so this should be called after setNotificationCallbackListener if the
				// result is wanted.
				notificationController.loadAlarms();
				if(isDebug)
					Toast.makeText(activity, "[NotificationPlugin] load notifications", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void setNotificationCallbackListener(final INotificationCallback notificationCallback) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				notificationController.setNotificationCallback(notificationCallback);
				if(isDebug)
					Toast.makeText(activity, "[NotificationPlugin] setNotificationCallback", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/*
	 * notificationTitle = title of notifications, displayed in the notifications tray
	 * */
	public static void scheduleNotification(final String notificationTitle, final String notificationMessage, final String notificationTickerMessage, final int delay, final boolean enableVibrate, final boolean enableSound, final int requestCode) {
		// delay is passed on in minutes. The boolean isDebug becomes the int 1 or 0 the controller
		// expects.
		activity.runOnUiThread(new Runnable() {
			public void run() {

				if(isDebug)
					notificationController.scheduleNotification(notificationTitle, requestCode, notificationMessage, notificationTickerMessage, enableVibrate, enableSound, delay, 1);
				else
					notificationController.scheduleNotification(notificationTitle, requestCode, notificationMessage, notificationTickerMessage, enableVibrate, enableSound, delay, 0);

				if(isDebug)
					Toast.makeText(activity, "start scheduleNotification intent "
								+ "notificationTitle" + notificationTitle + " notificationMessage  " + notificationMessage + " notificationTickerMessage " + notificationTickerMessage
								+ " delay " + delay
								, Toast.LENGTH_SHORT).show();			
			}	
		});
	}

	/**
	 * Schedules at a clock time given as hour, minute, second and an AM/PM value, which the
	 * controller turns into an absolute alarm time.
	 */
	public static void scheduleSpecificNotification(final String notificationTitle, final int requestCode, final int hour, final int minute, final int sec, final int amOrPm, final String notificationMessage, final String notificationTickerMessage, final boolean enableVibrate, final boolean enableSound) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				if(isDebug)
					notificationController.scheduleNotification(notificationTitle, requestCode, hour, minute, sec, amOrPm, notificationMessage, notificationTickerMessage, enableVibrate, enableSound, 1);
				else
					notificationController.scheduleNotification(notificationTitle, requestCode, hour, minute, sec, amOrPm, notificationMessage, notificationTickerMessage, enableVibrate, enableSound, 0);

				if(isDebug)
					Toast.makeText(activity, "start scheduleNotification intent "
								+ "notificationTitle" + notificationTitle + " notificationMessage  " + notificationMessage + " notificationTickerMessage " + notificationTickerMessage
								+ " hour " + hour + " minute " + minute + " sec " + sec + " am or pm " + amOrPm
								, Toast.LENGTH_SHORT).show();
			}	
		});
	}

	/**
	 * Shows its Toast before cancelling and passes 1 so the controller shows its own confirmation
	 * Toast as well.
	 */
	public static void cancelScheduledNotification(final int requestCode) {
		activity.runOnUiThread(new Runnable() {
			public void run() {

				int debugMode = 0;
				if(isDebug) {
					debugMode = 1;
					Toast.makeText(activity, "LocalNotification: canceling Notification requestCode " + requestCode, Toast.LENGTH_SHORT).show();
				}

				notificationController.cancelScheduledNotification(requestCode, debugMode);

			}
		});

	}

	/**
	 * Cancels every request code the controller currently holds in memory, so codes saved earlier
	 * are only covered after loadNotification.
	 */
	public static void clearAllScheduledNotification() {

		activity.runOnUiThread(new Runnable() {
			public void run() {
				notificationController.removeAllSaveAlarm();
				if(isDebug)
					Toast.makeText(activity, "LocalNotificationPlugin: clearAllScheduledNotification", Toast.LENGTH_SHORT).show();
			}
		});
	}	

	/**
	 * The FutureTask runs GetExtra on the UI thread, and get() blocks the calling thread until it
	 * finishes. When called on the UI thread itself, runOnUiThread runs the task at once, so get()
	 * does not wait. It returns 0 if the wait is interrupted or GetExtra throws.
	 */
	public static int isOpenUsingNotification() {
		int extra = 0;

		FutureTask<Integer> futureResult = new FutureTask<Integer>(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				return notificationController.GetExtra();

			}

		});

		activity.runOnUiThread(futureResult);

		try {
			extra = futureResult.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return extra;
	}

}
