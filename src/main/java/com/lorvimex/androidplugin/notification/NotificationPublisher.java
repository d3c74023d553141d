/*
 * Broadcast receiver for the alarms NotificationController registers. It takes the prebuilt
 * Notification from the intent's extras and posts it under the id extra. The static key strings
 * are the same ones the controller uses to fill the intent.
 */
package com.lorvimex.androidplugin.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationPublisher extends BroadcastReceiver{

	private final String tag = "NotificationPublisher";

	public final String TAG = "[NotificationPublisher]";
	public static String NOTIFICATION_ID = "notification-id";
	public static String NOTIFICATION = "notification";
	public static String IS_DEBUG = "notification-debug";
	public static String NOTIFICATION_REQUEST_CODE = "aup_request_code";

	public static String NOTIFICAION_SHARE_PREF_NAME = "notif_AUP";
	public static String NOTIFICAION_SHARE_PREF_KEY = "notif_key_AUP";

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		System.out.println(TAG + "NotificationPublisher onReceive");
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification  = intent.getParcelableExtra(NOTIFICATION);
		int isDebug = intent.getIntExtra(IS_DEBUG, 0);
		// The controller sets this id to the request code, so a later alarm with the same code
		// replaces the shown notification.
		int id = intent.getIntExtra(NOTIFICATION_ID, 0);
		// getInt returns 0 when the key is absent, as with repeating alarms.
		int requestCode = intent.getExtras().getInt(NOTIFICATION_REQUEST_CODE);

		System.out.println(TAG + "NotificationPublisher onReceive request code: " + requestCode);

		
		// Nothing is posted when the intent carries no notification.
		if(notificationManager != null && notification != null)
			notificationManager.notify(id, notification);

	}
}
