package com.lorvimex.androidplugin.test;

import android.app.Activity;
import android.app.FragmentManager;

import com.lorvimex.androidplugin.alarm.AlarmController;

public class AlarmTest {

    private Activity activity;
    private AlarmController alarmController;

    public AlarmTest(Activity activity) {
        this.activity = activity;
        this.alarmController = new AlarmController();
        FragmentManager fm = activity.getFragmentManager();
        // The controller is attached as a headless fragment so it gets the activity's lifecycle;
        // commit() is asynchronous, so the pending transaction is run before init() needs the activity.
        fm.beginTransaction().add(this.alarmController, "notificationController").commit();
        fm.executePendingTransactions();
        this.alarmController.init();
    }

    public void setAlarm() {
        // 2*2*30*1000 is 120000 ms, which is two minutes; this value is the repeat interval passed
        // to the alarm.
        long TwoMinutes = 2*2*30*1000;
        // The request code 117 identifies this alarm; cancelAlarm must pass the same code to
        // remove it.
        alarmController.setInExactRepeatingAlarm(117,2,30,0,1,TwoMinutes,"AUP Alarm Clock","Wake up","Please work work work");
    }

    public void stopAlarm() {
        this.alarmController.stopAlarm();
    }

    public void cancelAlarm() {
        this.alarmController.cancelAlarm(117);
    }
}
