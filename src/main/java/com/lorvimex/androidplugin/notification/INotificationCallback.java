package com.lorvimex.androidplugin.notification;

/**
 * Callbacks a host receives from NotificationController.loadAlarms; a complete load passes the
 * saved request codes as a list's text, or an empty string.
 */
public interface INotificationCallback {
	public void NotificationLoadComplete(String requestCodes);
	/**
	 * Sent when no codes have ever been saved. After a clear, Complete passes "" instead.
	 */
	public void NotificationLoadFail();
}
