/*
 * Tracks device location through LocationManager and reports it to an IGPS listener. The
 * constructor sets coarse criteria. init checks the location permissions, stores the update
 * interval and distance, picks the best provider, seeds a fix from the last known location and
 * registers for updates. Each update lands in onLocationChanged, which copies latitude, longitude,
 * speed, altitude and bearing into fields that the getters and getLocation share. getLocation
 * polls the network provider and then the GPS provider on demand, checkEnable refreshes the
 * provider flags, and stopUsingGPS unregisters the listener. init must run before checkEnable or
 * getLocation, because it is what sets locationManager.
 */
package com.lorvimex.androidplugin.gps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.PermissionController;

/**
 * Although it extends Activity, it is built with new around an existing activity, and that
 * activity supplies the context, the permission checks, the toasts and the dialogs.
 */
@SuppressLint("NewApi")
public class GPSController extends Activity implements LocationListener {

	public static final String TAG = "GPSController";
	private boolean isDebug;

	private Location location;
	protected LocationManager locationManager;
	private Criteria criteria;
	private String provider;
	private Activity activity;

	/**
	 * These are defaults in milliseconds and meters, replaced by the arguments to init; every
	 * requestLocationUpdates call reads the current values.
	 */
	private long MIN_TIME_BW_UPDATES = 60000;
	private long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // No matters the time
														// waited, no location
														// updates unless 10
														// meters or more change
														// is detected.

	// gps information
	private int gpsStatus = 0;
	/**
	 * These cached fix values are written by onLocationChanged and getLocation. The getters return
	 * them unchanged when no new fix exists, so latitude and longitude read 0.0 before the first
	 * fix.
	 */
	private double latitude;
	private double longitude;
	private float speed = 0;
	private double altitude = 0;
	private float bearing = 0;

	// flag for GPS status
	boolean isGPSEnabled = false;
	// flag for network status
	boolean isNetworkEnabled = false;
	// flag for location availability
	boolean canGetLocation = false;

	/**
	 * This listener receives fixes, provider changes and failures, and every call site checks it
	 * for null first.
	 */
	private IGPS igps = null;

	/**
	 * The two codes let onRequestPermissionsResult tell apart the two single-permission requests.
	 */
	private static final int REQUEST_ACCESS_COARSE_LOCATION = 73;
	private static final int REQUEST_ACCESS_FINE_LOCATION = 74;
	
	/**
	 * Both entries must be granted for isOkToContinue to pass, and for stopUsingGPS to act when
	 * PermissionController.isMNC() is true.
	 */
	private static String[] PERMISSIONS_GPS = {
	        Manifest.permission.ACCESS_COARSE_LOCATION,
	        Manifest.permission.ACCESS_FINE_LOCATION
	};

	/**
	 * Coarse accuracy is the default. The criteria matter only for the provider choice made in
	 * init, so setFineLocation must be called before init to take effect.
	 */
	public GPSController(Activity activity) {
		this.activity = activity;
		criteria = new Criteria();
		setCoarseLocation();
	}

	/**
	 * Example: with coarse granted and fine missing, only the fine request is sent and no updates
	 * are registered; a later init call after the grant registers them.
	 */
	public void init(boolean isDebug, long updateInterval, long minimumMeterChangeForUpdate) {

		boolean permision=false;
		if(PermissionController.isMNC()) {
			int permissionCheck = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
    			if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
        			Log.i(TAG, "Displaying ACCESS_COARSE_LOCATION permission is needed rationale to provide additional context.");
        			Toast.makeText(activity, "ACCESS_COARSE_LOCATION permission is needed to use GPS.",Toast.LENGTH_SHORT).show();
    			}
    			// The request is sent whether or not the rationale toast showed. Only coarse is
    			// asked for here, and fine is checked only once coarse is granted.
    			activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
			} else {
				permissionCheck = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	    			if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
	        			Log.i(TAG, "Displaying ACCESS_FINE_LOCATION permission is needed rationale to provide additional context.");
	        			Toast.makeText(activity, "ACCESS_FINE_LOCATION permission is needed to use GPS.",Toast.LENGTH_SHORT).show();
	    			}
	    			activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
				} else {
					permision=true;
				}
			}
		} else {
			permision=true;
		}
		
		this.isDebug=isDebug;
		// The values are stored even when permission is missing, so later getLocation calls use
		// them.
		MIN_TIME_BW_UPDATES=updateInterval;
		MIN_DISTANCE_CHANGE_FOR_UPDATES=minimumMeterChangeForUpdate;
		
		
		if(isDebug)
			showToastMessage(TAG + " " + "init: MIN_TIME_BW_UPDATES " + MIN_TIME_BW_UPDATES + " MIN_DISTANCE_CHANGE_FOR_UPDATES " + MIN_DISTANCE_CHANGE_FOR_UPDATES);
		
		locationManager = (LocationManager) this.activity.getSystemService(LOCATION_SERVICE);
		if(permision) {
			criteria.setCostAllowed(false);
			// getBestProvider with enabledOnly set to false can name a disabled provider, and a
			// null last known fix is then skipped.
			provider = locationManager.getBestProvider(criteria, false);
			location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				// Seeding from the last known fix runs the listener logic once, before any live
				// update arrives.
				onLocationChanged(location);
			}
			locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
					MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
		}
	}
	
	public void setLocationChangeListener(IGPS igps) {
		this.igps=igps;
	}

	/**
	 * This refreshes both provider flags and canGetLocation; getLocation relies on those flags to
	 * decide which providers to poll.
	 */
	public boolean checkEnable() {

		boolean isGPSAvailable=false;
		// getting GPS status
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!isGPSEnabled && !isNetworkEnabled) {
			// no network provider is enabled
			this.canGetLocation = false;

			if(isDebug)
				showToastMessage(TAG + " " + "enable: false");

		} else {
			this.canGetLocation = true;

			if(isDebug)
				showToastMessage(TAG + " " + "enable: true");
			
			isGPSAvailable=true;
		}
		
		return isGPSAvailable;
	}

	public Location getLocation(boolean hasCallback) {
		boolean permision=false;
		if(PermissionController.isMNC()) {
			int permissionCheck = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
    			if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
        			Log.i(TAG, "Displaying ACCESS_COARSE_LOCATION permission is needed rationale to provide additional context.");
        			Toast.makeText(activity, "ACCESS_COARSE_LOCATION permission is needed to use GPS.",Toast.LENGTH_SHORT).show();
    			}
    			activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
			} else {
				permissionCheck = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	    			if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
	        			Log.i(TAG, "Displaying ACCESS_FINE_LOCATION permission is needed rationale to provide additional context.");
	        			Toast.makeText(activity, "ACCESS_FINE_LOCATION permission is needed to use GPS.",Toast.LENGTH_SHORT).show();
	    			}
	    			activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
				} else {
					permision=true;
				}
			}
		} else {
			permision=true;
		}
		
		// The flags are re-read only while canGetLocation is false; once it is true, the provider
		// flags keep the values from the last checkEnable.
		if(!canGetLocation) {
			checkEnable();
		}
		
		
		try {

			// The network provider is tried first, and a fix from it fills location, so the GPS
			// block below is then skipped.
			if (isNetworkEnabled ) {
				if(permision) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							MIN_TIME_BW_UPDATES,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					Log.d(TAG, "Network");
					if (locationManager != null) {
						location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
							speed = location.getSpeed();
							altitude = location.getAltitude();
							bearing = location.getBearing();
							if(igps!=null) {
								if(hasCallback) {
									igps.GetLocationComplete(latitude, longitude);
									igps.GetLocationCompleteInformation(latitude + "," + longitude + "," + speed + "," + altitude + "," + bearing);
								}
							}
						}
					}
				}
			}

			if (isGPSEnabled) {
				// This block is also skipped when a fix is already cached from an earlier call or
				// from onLocationChanged, so GPS is registered only while no fix has been seen.
				if (location == null) {
					if(permision) {
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								MIN_TIME_BW_UPDATES,
								MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
						Log.d(TAG, "GPS Enabled");
						if (locationManager != null) {
							location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location != null) {
								latitude = location.getLatitude();
								longitude = location.getLongitude();

								speed = location.getSpeed();
								altitude = location.getAltitude();
								bearing = location.getBearing();
								if(igps!=null) {
									if(hasCallback) {
										igps.GetLocationComplete(latitude, longitude);
										igps.GetLocationCompleteInformation(latitude + "," + longitude + "," + speed + "," + altitude + "," + bearing);
									}
								}
							}
						}
					}
				}
			}
			
			if (isDebug)
				showToastMessage("GPSController getLocation");
		} catch (Exception e) {
			if(igps!=null) {
				if(hasCallback) {
					igps.GetLocationFail();
				}
			}
			if (isDebug)
				showToastMessage("GPSController getLocation failed");
			e.printStackTrace();
		}

		// The result can be a fix from an earlier call or listener update, or null.
		return location;
	}

	public void setFineLocation() {
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
	}

	public void setCoarseLocation() {
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	}

	/**
	 * Stop using GPS listener Calling this function will stop using GPS in your
	 * app
	 * */
	public void stopUsingGPS() {
		
		// With runtime permissions, updates are removed only when both location permissions are
		// granted; otherwise the method does nothing.
		if(PermissionController.isMNC()) {
			boolean isGranted  = true;
	        for (String permission : PERMISSIONS_GPS) {
	            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
	                isGranted = false;
	                break;
	            }
	        }
	        if (isGranted) {
	        	if (locationManager != null) {
					locationManager.removeUpdates(GPSController.this);
				}
				if(isDebug)
					showToastMessage("GPSController stoping GPS...");
	        }
		} else {
			if (locationManager != null) {
				locationManager.removeUpdates(GPSController.this);
			}
			if(isDebug)
				showToastMessage("GPSController stoping GPS...");
		}
		
	}

	/**
	 * Function to get latitude
	 * */
	public double getLatitude() {
		
		// Without both permissions the cached value is returned as is, which is 0.0 if no fix was
		// ever stored.
		if(this.isOkToContinue()) {
			if (location == null) {
				if(!canGetLocation) {
					checkEnable();
				}
				// Passing false keeps getLocation from firing the IGPS completion callbacks for
				// this internal fetch.
				getLocation(false);
			}
			
			if (location != null) {
				latitude = location.getLatitude();
			}
	
			if (isDebug)
				showToastMessage("GPSController getLatitude: " + latitude);
		}
		return latitude;
	}

	/**
	 * Function to get longitude
	 * */
	public double getLongitude() {
		if(this.isOkToContinue()) {
			if (location == null) {
				if(!canGetLocation) {
					checkEnable();
				}
				getLocation(false);
			}
	
			if (location != null) {
				longitude = location.getLongitude();
			}
	
			if (isDebug)
				showToastMessage("GPSController getLongitude: " + longitude);
		}
		return longitude;
	}
	
	private boolean isOkToContinue() {
		
		if(PermissionController.isMNC()) {
	        for (String permission : PERMISSIONS_GPS) {
	            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
	               return false;
	            }
	        }
	        return true;
		} else {
			return true;
		}
	}

	/**
	 * Function to check GPS/wifi enabled
	 * 
	 * @return boolean
	 * */
	public boolean canGetLocation() {
		return this.canGetLocation;
	}

	/**
	 * Function to show settings alert dialog On pressing Settings button will
	 * lauch Settings Options
	 * */
	public void buildAlertMessageNoGps(String title, String message, String buttonLabelYes, String buttonLabelNo) {
		// The positive button opens the system location settings through the wrapped activity, and
		// the negative button only closes the dialog.
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message).setPositiveButton(buttonLabelYes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						GPSController.this.activity.startActivity(intent);
					}
				});
		alertDialogBuilder.setNegativeButton(buttonLabelNo, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public String getProvider() {
		return provider;
	}

	public int getStatus() {
		return gpsStatus;
	}

	/**
	 * Function to get Speed
	 * */
	public float getSpeed() {

		// Unlike the latitude and longitude getters, this getter has no isOkToContinue gate; only
		// the checks inside getLocation apply.
		if (location == null) {
			if(!canGetLocation) {
				checkEnable();
			}
			getLocation(false);
		}

		if (location != null) {
			if (location.hasSpeed()) {
				speed = location.getSpeed();
			} else {
				// This toast shows even when isDebug is off, and the previous speed is kept.
				showToastMessage("GPSController no speed availble: " + speed);
			}
		}

		if (isDebug)
			showToastMessage("GPSController getSpeed: " + speed);

		return speed;
	}

	/**
	 * Function to get Altitude
	 * */
	public double getAltitude() {
		if (location == null) {
			if(!canGetLocation) {
				checkEnable();
			}
			getLocation(false);
		}

		if (location != null) {
			if (location.hasAltitude()) {
				altitude = location.getAltitude();
			} else {
				// As with speed, this toast ignores isDebug, and the earlier altitude is returned.
				showToastMessage("GPSController no altitude available: " + altitude);
			}
		}

		if (isDebug)
			showToastMessage("GPSController getAltitude: " + altitude);

		return altitude;
	}

	/**
	 * Function to get the bearing on the direction of travel in degrees from
	 * true north
	 * */
	public float getBearing() {
		if (location == null) {
			if(!canGetLocation) {
				checkEnable();
			}
			getLocation(false);
		}

		if (location != null) {
			if (location.hasBearing()) {
				bearing = location.getBearing();
			} else {
				showToastMessage("GPSController no bearing availble: " + bearing);
			}

		}

		if (isDebug)
			showToastMessage("GPSController getBearing: " + bearing);

		return bearing;
	}

	/**
	 * The location manager calls this for every registered provider, including those registered in
	 * getLocation, and init calls it once directly.
	 */
	@Override
	public void onLocationChanged(Location location) {

		this.location = location;
		latitude = location.getLatitude();
		longitude = location.getLongitude();

		speed = location.getSpeed();
		altitude = location.getAltitude();
		bearing = location.getBearing();

		System.out.println(TAG + "Latitude: " + latitude);
		System.out.println(TAG + "Longitude: " + longitude);

		// provider holds the name chosen in init, which need not be the provider that sent this
		// fix.
		System.out.println(TAG + provider + " provider has been selected.");

		if (igps != null) {

			igps.LocationChange(latitude, longitude);
			igps.LocationChangeInformation(latitude + "," + longitude + "," + speed + "," + altitude + "," + bearing);
		}
		
		if (isDebug)
			showToastMessage(TAG + " " + "Location changed Latitude: " + latitude + " longitude: " + longitude + " speed " + speed + " altitude " + altitude + " bearing " + bearing);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		// getStatus reads this value, and it stays 0 until the first status callback.
		gpsStatus = status;

		if(isDebug)
			Toast.makeText(activity, provider + "'s status changed to " + status + "!", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderEnabled(String provider) {

		if (igps != null) {
			// The listener gets only "Enable" or "Disable", the same for every provider, without
			// the provider's name.
			igps.EnableGPS("Enable");
		}
		
		if(isDebug)
			Toast.makeText(activity, "Provider " + provider + " enabled!", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderDisabled(String provider) {

		if (igps != null) {
			igps.EnableGPS("Disable");
		}
		
		if(isDebug)
			Toast.makeText(activity, "Provider " + provider + " disabled!", Toast.LENGTH_SHORT).show();
	}
	
	void showToastMessage(String message) {
    	Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
	
	
    /**
     * The result only logs and shows a toast; nothing is re-registered, so init or getLocation
     * must be called again after a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_ACCESS_COARSE_LOCATION) {
            Log.i(TAG, "Received response for REQUEST ACCESS COARSE LOCATION permission request.");

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "REQUEST ACCESS COARSE LOCATION permission has now been granted.");
                Toast.makeText(activity, "REQUEST ACCESS COARSE LOCATION Permission has been granted. ",Toast.LENGTH_SHORT).show();
                
            } else {
                Log.i(TAG, "REQUEST ACCESS COARSE LOCATION permission was NOT granted.");
                Toast.makeText(activity, "REQUEST ACCESS COARSE LOCATION Permissions were not granted.",Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {
            Log.i(TAG, "Received response for REQUEST ACCESS FINE LOCATION permission request.");

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "REQUEST ACCESS FINE LOCATION permission has now been granted.");
                Toast.makeText(activity, "REQUEST ACCESS FINE LOCATION Permission has been granted. ",Toast.LENGTH_SHORT).show();
                
            } else {
                Log.i(TAG, "REQUEST ACCESS FINE LOCATION permission was NOT granted.");
                Toast.makeText(activity, "REQUEST ACCESS FINE LOCATION Permissions were not granted.",Toast.LENGTH_SHORT).show();
            }
        } else {
        	// Any other request code is handed to the wrapped activity.
        	activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
	
}
