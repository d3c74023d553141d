/*
 * Schedules, cancels and tracks local notifications from a headless fragment. Each schedule call
 * builds a Notification, puts it in a broadcast intent aimed at NotificationPublisher, and
 * registers an alarm for a PendingIntent keyed by the request code. The same request code is later
 * used as the notification id. Request codes are kept as strings in requestCodeCollection and
 * saved through SaveController after each change, so cancel-all and loadAlarms can find them
 * again. init, run from onActivityCreated, must finish before any other call, because it sets
 * activity and saveController. loadAlarms reports its result through the optional
 * INotificationCallback.
 */
package com.lorvimex.androidplugin.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.lorvimex.androidplugin.sql.LocalNotificationDBHelper;
import com.lorvimex.androidplugin.time.TimeController;
import com.lorvimex.androidplugin.utils.CalendarUtil;
import com.lorvimex.androidplugin.utils.SaveController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

@SuppressLint("NewApi")
public class NotificationController extends Fragment {

	private Activity activity;
	private NotificationManager myNotificationManager;
	private AlarmManager alarmManager;
	
	/**
	 * Badge count added to each built notification; it lives only as long as this fragment
	 * instance and is not saved.
	 */
	private int numMessages = 0;
	
	private static final String notificationSharedPref = "notificationSharedPref";
	private static final String notificationRequestCode = "notificationRequestCode";
	
	/**
	 * Holds request codes as decimal strings without duplicates. loadAlarms replaces the whole
	 * list with the one it loads.
	 */
	private ArrayList<String> requestCodeCollection = new ArrayList<String>();
	private SaveController saveController;
	
	/* This class is interface to notify unity about the async result*/
	private INotificationCallback notificationCallback;
	
	private LocalNotificationDBHelper db;
	private TimeController timeController;
	
	private final String TAG = "NotificationController";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}
	
	/**
	 * getActivity() is null until the fragment is attached, so this must run after attachment. The
	 * alarm manager is fetched only once, but both helper controllers are rebuilt on each call.
	 */
	public void init() {
		activity = getActivity();
		
		if(alarmManager == null) {
			alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		}
		
		timeController = new TimeController(activity);
		saveController = new SaveController(activity);
	}
	
	public void setNotificationCallback(INotificationCallback notificationCallback) {
		this.notificationCallback = notificationCallback;
	}
	
	
	/**
	 * delay is in minutes from now. For example, delay 30 at 10:00 fires at 10:30. Reusing a
	 * request code replaces the earlier alarm, because FLAG_UPDATE_CURRENT returns the matching
	 * PendingIntent with the new extras, and AlarmManager replaces alarms whose PendingIntent
	 * matches.
	 */
	public void scheduleNotification(String notificationName, int requestCode, String message, String tickerMessage, boolean enableVibrate, boolean enableSound, int delay, int isDebug) {
		Notification mNotification = createSimpleNotification(requestCode, notificationName, message, tickerMessage, enableVibrate, enableSound);
		
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, mNotification);
		notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);
		
		// PendingIntent matching compares the request code and the intent's component and action
		// but ignores extras. The cancel methods rely on this to rebuild an equal PendingIntent
		// without the notification.
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Calendar.add rolls over hours and days, so a delay of 90 at 23:00 lands at 00:30 the
		// next day.
		calendar.add(Calendar.MINUTE, delay);
		
		long futureLong = calendar.getTimeInMillis();
		
		if(alarmManager == null) {
			alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		}
		
		
		// RTC_WAKEUP takes wall-clock millis and wakes the device when the alarm fires.
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureLong, mPendingIntent);

		//save here
		SearchAndSaveRequestCode(requestCode);	
		

	}
	
    /**
     * Same flow as the minute-delay overload, except that the absolute fire time comes from
     * CalendarUtil.getCalendarAlarm for the given hour, minute, second and AM/PM value.
     */
    public void scheduleNotification(String notificationName, int requestCode, int hour, int minute, int sec, int amOrPm, String message, String tickerMessage, boolean enableVibrate, boolean enableSound, int isDebug) {
	
		Notification mNotification = createSimpleNotification(requestCode, notificationName, message, tickerMessage, enableVibrate, enableSound);
		
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, mNotification);
		notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);

		PendingIntent mPendingIntent = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Calendar calendar = CalendarUtil.getCalendarAlarm(hour, minute, sec, amOrPm);
		
		long futureLong = calendar.getTimeInMillis();
		
		if(alarmManager == null) {
			alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		}
		
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureLong, mPendingIntent);

		//save here
		SearchAndSaveRequestCode(requestCode);	
    	
    }
    
    
    /*notificationName = displayed name of the notification in the status bar
     * requestCode = ID to access pendingintents
     * targetTime = time to wake up the phone
     * */
    public void scheduleNotification(String notificationName, int requestCode, long startTime, long targetTime, String message, String tickerMessage, boolean enableVibrate, boolean enableSound, int isDebug) {
    	// targetTime is used directly as epoch milliseconds for RTC_WAKEUP. A past time makes the
    	// alarm fire immediately.
    	Notification mNotification = createSimpleNotification(requestCode, notificationName, message, tickerMessage, enableVibrate, enableSound);
		
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, mNotification);
		notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_REQUEST_CODE, requestCode);
		
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		if(alarmManager == null) {
			alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		}
		
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetTime, mPendingIntent);

		//save here
		SearchAndSaveRequestCode(requestCode);	
    	
    }
    
    /**
     * The caller supplies the finished Notification here. This intent carries no
     * NOTIFICATION_REQUEST_CODE extra, so NotificationPublisher reads 0 for it.
     */
    public void scheduleRepeatingNotification(String notificationName, int requestCode, Notification mNotification, int delay, int isDebug) {
        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestCode);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, mNotification);
        notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);

        PendingIntent mPendingIntent = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(alarmManager == null) {
            alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        }

        // ELAPSED_REALTIME counts from boot and does not wake the device. delay is in milliseconds
        // here and serves as both the first offset and the interval: delay 60000 fires one minute
        // from now and then about every minute.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, delay, mPendingIntent);

        //save here
        SearchAndSaveRequestCode(requestCode);

    }
	
	
	/**
	 * A bare intent with the same component and request code matches the PendingIntent that was
	 * scheduled. This cancels the alarm, invalidates the PendingIntent, clears any displayed
	 * notification with that id, and drops the code from the saved list.
	 */
	public void cancelScheduledNotification(int requestCode, int isDebug) {		
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		alarmManager.cancel(mPendingIntent);
		
		
		 if(alarmManager == null){
             alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
         }
         alarmManager.cancel(mPendingIntent);
         // Cancelling the PendingIntent itself makes any copy still held elsewhere unusable.
         mPendingIntent.cancel();
        // The request code doubles as the notification id, so this removes the notification from
        // the status bar if it is showing.
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        //also remove the status bar data?
        notificationManager.cancel(requestCode);
		
        searchAndRemoveRequestCode(requestCode);
		
		if(isDebug == 1)
			Toast.makeText(activity, "[NotificationController]: PendingIntent canceled successfully", Toast.LENGTH_SHORT).show();

	}
	
	/**
	 * Reads the extra that createSimpleNotification's content intent adds. The result is 1 when
	 * the host activity was launched by tapping a notification. It is 0 when there are no extras
	 * or the key is absent, since getInt defaults to 0.
	 */
	public int GetExtra()
	{
		int val = 0;
		
		Bundle bundle = activity.getIntent().getExtras();
		if (bundle != null) { 
		    
			System.out.println("[NotificationController] check message: " + bundle.getInt("isOpenByNotification"));
			
			//check if this message came from notif
			val = bundle.getInt("isOpenByNotification");

		}
		else
		{
		
			System.out.println("[NotificationController] no extras message!");
			
		}
		
		
		return val;
	}
	//save request codes
	private void SearchAndSaveRequestCode(int requestCode){
		// The list is saved only when the code is new, so scheduling the same code again writes
		// nothing.
		if(requestCodeCollection != null) {
			if(!searchRequestCode(requestCode)){
				requestCodeCollection.add(String.valueOf(requestCode));			
				saveController.saveArrayString(notificationSharedPref, notificationRequestCode, requestCodeCollection);
			}
				
		}
	}
	
	/**
	 * Cancels the alarm and the displayed notification for every saved code, then clears the list
	 * and saves it empty. Codes are parsed back from their stored strings.
	 */
	public void removeAllSaveAlarm() {
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		if(requestCodeCollection != null) {
			for(String reqCode : requestCodeCollection) {
				Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
				PendingIntent mPendingIntent = PendingIntent.getBroadcast(activity, Integer.parseInt(reqCode), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				//remove notification
				alarmManager.cancel(mPendingIntent);
				
		        //also remove the status bar data?	        
		        notificationManager.cancel(Integer.parseInt(reqCode));
			}

			requestCodeCollection.clear();
			
			//call save to be sure that this will be updated
			saveController.saveArrayString(notificationSharedPref, notificationRequestCode, requestCodeCollection);
		}
	}
	
	/**
	 * The list is cleared before loading, so a failed load leaves it empty. On success the
	 * callback receives the list's toString form, for example "[3, 7]", or an empty string when no
	 * codes are saved. It reports failure when the load returns null or saveController is not set
	 * because init has not run.
	 */
	public void loadAlarms() {
		
		requestCodeCollection.clear();
		
		if(saveController != null) {
			ArrayList<String> temp = saveController.loadArrayString(notificationSharedPref, notificationRequestCode);
			
			if(temp != null) {
				requestCodeCollection = temp;
				
				if(notificationCallback != null) {
					
					if(requestCodeCollection.size() > 0)
						notificationCallback.NotificationLoadComplete(requestCodeCollection.toString());
					else
						notificationCallback.NotificationLoadComplete("");					
				}
				
			} else {				
				if(notificationCallback != null) {
					notificationCallback.NotificationLoadFail();
				}				
			}
		} else {
			if(notificationCallback != null) {
				notificationCallback.NotificationLoadFail();
				
			}
		}
	}
	
	
	/**
	 * Linear search by string equality. It returns false when the list is null or the code is
	 * absent.
	 */
	public boolean searchRequestCode(int requestCode) {
		boolean exists = false;
		
		String toSearch = String.valueOf(requestCode);
		if(requestCodeCollection != null) {
			String reqCode = "";
			Iterator<String> iterator = requestCodeCollection.iterator();
			while (iterator.hasNext()) {
			    reqCode = iterator.next();
			    if(toSearch.equals(reqCode)) {
			    	exists = true;
			    	break;
			    }
			}
		}
		return exists;
	}
	
	/**
	 * Removes only the first match. The list is saved even when nothing matched.
	 */
	public void searchAndRemoveRequestCode(int requestCode) {
		String toSearch = String.valueOf(requestCode);
		if(requestCodeCollection != null) {
			String curRequestCode = "";
			int len = requestCodeCollection.size();
			
			// len is taken before the loop, so the break after remove is needed. Continuing past a
			// removal would shift the indices and read past the shortened list.
			for(int i=0; i<len; i++) {
				curRequestCode = requestCodeCollection.get(i);
				
				if(toSearch.equals(curRequestCode)) {
					requestCodeCollection.remove(i);
					break;
				}
			}
		}
		saveController.saveArrayString(notificationSharedPref, notificationRequestCode, requestCodeCollection);
	}
	
    /**
     * The launcher icon and the "alert" raw sound are looked up by name in the host app's
     * resources. getIdentifier returns 0 when a name is missing.
     */
    public Notification createSimpleNotification(int requestCode, String title, String message, String tickerMessage, boolean enableVibrate, boolean enableSound) {
    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity);
    	mBuilder.setContentTitle(title);
    	mBuilder.setContentText(message);
    	mBuilder.setTicker(tickerMessage);
    	
    	Resources res = activity.getResources();
    	int icon = res.getIdentifier("ic_launcher", "drawable", activity.getPackageName());
    	int notificationAlertToneId = res.getIdentifier("alert", "raw", activity.getPackageName());
    	mBuilder.setSmallIcon(icon);
    	//should increment
    	mBuilder.setNumber(++numMessages);
    	// Tapping the notification dismisses it.
    	mBuilder.setAutoCancel(true);

    	if(enableVibrate){
    		// The pattern alternates wait and vibrate durations in milliseconds, starting with a
    		// wait: wait 1 s, vibrate 1 s, wait 1 s, vibrate 1 s, wait 1 s.
    		long[] pattern = { 1000, 1000, 1000, 1000, 1000 };
    		mBuilder.setVibrate(pattern);
    	}
    	
    	// The red LED turns on for 3000 ms and off for 3000 ms while the notification is shown.
    	mBuilder.setLights(Color.RED, 3000, 3000);
    	
    	if(enableSound) {
	    	// Builds an android.resource URI from the package name and the numeric id of the raw
	    	// resource.
	    	Uri notificationAlertTone=Uri.parse("android.resource://"+activity.getPackageName()+"/"+ notificationAlertToneId);	        
	        mBuilder.setSound(notificationAlertTone);
    	}
    	
    	// Tapping relaunches the host activity's own class with isOpenByNotification set to 1,
    	// which GetExtra later reads.
    	Intent notificationIntent = new Intent(activity, activity.getClass());
    	notificationIntent.putExtra("isOpenByNotification", 1);
    	notificationIntent.setAction("com.lorvimex.androidplugin.MainActivity");
    	// Using the request code keeps one content intent per notification, so notifications with
    	// different codes do not overwrite each other's tap action.
    	PendingIntent mPendingIntent = PendingIntent.getActivity(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	mBuilder.setContentIntent(mPendingIntent);
    	
    	return mBuilder.build();
    }
	
	
	
}
