package com.lorvimex.androidplugin.deviceinfo;

/**
 * Callbacks a host receives from DeviceInfoController's advertising-id lookup, on its worker
 * thread; a fail passes the name of what went wrong.
 */
public interface IDeviceInfoCallback {
	/**
	 * Only one of the two methods is called for each lookup, and only once.
	 */
	public void GetAdvertisingIdComplete(String advertisingId);
	public void GetAdvertisingIdFail(String message);
}
