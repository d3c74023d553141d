/*
 * Schedules a fixed batch of twelve test notifications through a NotificationController that the
 * constructor attaches to the given activity as a headless fragment tagged
 * "notificationController". setNotification uses that controller instance, so it is meant to be
 * called only after construction.
 */
package com.lorvimex.androidplugin.test;

import android.app.Activity;
import android.app.FragmentManager;

import com.lorvimex.androidplugin.notification.NotificationController;

public class LocalNotificationTest {

    private Activity activity;
    private NotificationController notificationController;

    public LocalNotificationTest(Activity activity) {
        this.notificationController = new NotificationController();
        FragmentManager fm = activity.getFragmentManager();
        // commit() only queues the transaction; it runs later on the main thread, so the fragment
        // is attached to the activity after this constructor has returned.
        fm.beginTransaction().add(notificationController, "notificationController").commit();

    }

    /**
     * Each call uses its own id, 8879 through 8890, and the two numbers after the id step five
     * apart per call: 9,50 then 9,55 then 10,0 and on to 10,45, with the second number wrapping to
     * 0 as the first rises. Every other argument is the same in all twelve calls.
     */
    public void setNotification() {
        notificationController.scheduleNotification("Test title", 8879, 9, 50, 0, 1, "message test", "ticket message", true, true, 0);
        notificationController.scheduleNotification("Test title", 8880, 9, 55, 0, 1, "message test", "ticket message", true, true, 0);
        notificationController.scheduleNotification("Test title", 8881, 10, 0, 0, 1, "message test", "ticket message", true, true, 0);
        notificationController.scheduleNotification("Test title", 8882, 10, 5, 0, 1, "message test", "ticket message", true, true, 0);
        notificationController.scheduleNotification("Test title", 8883, 10, 10, 0, 1, "message test", "ticket message", true, true, 0);
        notificationController.scheduleNotification("Test title", 8884, 10, 15, 0, 1, "message test", "ticket message", true, true, 0);
        notificationController.scheduleNotification("Test title", 8885, 10, 20, 0, 1, "message test", "ticket message", true, true, 0);
        notificationController.scheduleNotification("Test title", 8886, 10, 25, 0, 1, "message test", "ticket message", true, true, 0);
        notificationController.scheduleNotification("Test title", 8887, 10, 30, 0, 1, "message test", "ticket message", true, true, 0);
        notificationController.scheduleNotification("Test title", 8888, 10, 35, 0, 1, "message test", "ticket message", true, true, 0);
        notificationController.scheduleNotification("Test title", 8889, 10, 40, 0, 1, "message test", "ticket message", true, true, 0);
        notificationController.scheduleNotification("Test title", 8890, 10, 45, 0, 1, "message test", "ticket message", true, true, 0);
    }
}
