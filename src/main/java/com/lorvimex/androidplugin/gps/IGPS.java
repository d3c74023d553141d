package com.lorvimex.androidplugin.gps;

/**
 * Callbacks a host receives from GPSController; the Information calls pass
 * "latitude,longitude,speed,altitude,bearing", and EnableGPS passes "Enable" or "Disable".
 */
public interface IGPS {
	public void LocationChange(double latitude, double longitude);
	public void LocationChangeInformation(String information);
	/**
	 * The GetLocation calls answer getLocation(true); getLocation(false) reports nothing through
	 * this interface.
	 */
	public void GetLocationComplete(double latitude, double longitude);
	public void GetLocationCompleteInformation(String information);
	public void GetLocationFail();
	public void EnableGPS(String message);
}
