/*
 * Exercises GPSController, which registers itself as the LocationListener, against Robolectric's
 * shadow LocationManager. The set-up grants both location permissions and enables both providers,
 * and a recording IGPS listener turns every callback into a string in calls, so each test compares
 * the exact sequence the controller reported. Tests cover provider choice at init, permission
 * requests, which last-known location getLocation returns, the figures kept from the newest
 * location, provider on/off reports, and the no-GPS dialog.
 */
package com.lorvimex.androidplugin.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.lorvimex.androidplugin.PluginTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GPSJobsTest extends PluginTestBase {

	/**
	 * Callback log in arrival order; tests clear it to drop what init already reported.
	 */
	private final List<String> calls = new ArrayList<String>();
	private ShadowLocationManager locations;
	private GPSController gps;

	private final IGPS listener = new IGPS() {
		public void LocationChange(double latitude, double longitude) { calls.add("change:" + latitude + "," + longitude); }
		public void LocationChangeInformation(String information) { calls.add("changeInfo:" + information); }
		public void GetLocationComplete(double latitude, double longitude) { calls.add("got:" + latitude + "," + longitude); }
		public void GetLocationCompleteInformation(String information) { calls.add("gotInfo:" + information); }
		public void GetLocationFail() { calls.add("fail"); }
		public void EnableGPS(String message) { calls.add(message); }
	};

	/**
	 * Speed 3, altitude 35 and bearing 90 are fixed, so every information string ends in
	 * ",3.0,35.0,90.0".
	 */
	private static Location fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setSpeed(3f);
		location.setAltitude(35);
		location.setBearing(90f);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Before
	public void device() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		gps = new GPSController(activity);
		// The listener is set before any init, because init already reports the last known
		// location.
		gps.setLocationChangeListener(listener);
	}

	@Test
	public void initRegistersAndReportsTheLastKnownFix() {
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 51.5, -0.12));
		// Both providers hold the same location, so the expected calls do not depend on which
		// provider init chooses.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 51.5, -0.12));
		gps.init(false, 1000, 5);

		assertTrue(locations.getLocationUpdateListeners(gps.getProvider()).contains(gps));
		// Init reports through the change callbacks, not the get-location ones.
		assertEquals(Arrays.asList("change:51.5,-0.12", "changeInfo:51.5,-0.12,3.0,35.0,90.0"), calls);
	}

	@Test
	public void initAsksForEachMissingLocationPermission() {
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		// With both denied, only coarse is requested at init; once coarse is granted, getLocation
		// asks for fine, so each call requests the first missing permission.
		gps.init(false, 1000, 5);
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		gps.getLocation(false);
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void fineAccuracyAppliesAtTheNextInit() {
		// The device: here only the network provider is fine-grained.
		locations.setProviderProperties(LocationManager.GPS_PROVIDER, accuracy(Criteria.ACCURACY_COARSE));
		// GPS reports coarse accuracy and network fine, so a fine-accuracy choice lands on the
		// network provider.
		locations.setProviderProperties(LocationManager.NETWORK_PROVIDER, accuracy(Criteria.ACCURACY_FINE));
		gps.init(false, 1000, 5);
		assertEquals(LocationManager.GPS_PROVIDER, gps.getProvider());
		gps.setFineLocation();
		// setFineLocation is seen only through the next init, which picks the provider again and
		// now chooses network.
		gps.init(false, 1000, 5);
		assertEquals(LocationManager.NETWORK_PROVIDER, gps.getProvider());
	}

	private static ShadowLocationManager.ProviderProperties accuracy(int accuracy) {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(accuracy);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return new ShadowLocationManager.ProviderProperties(criteria);
	}

	@Test
	public void enabledWhenEitherProviderIs() {
		gps.init(false, 1000, 5);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off neither checkEnable nor canGetLocation holds; one enabled
		// provider is enough for both.
		assertFalse(gps.checkEnable());
		assertFalse(gps.canGetLocation());
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertTrue(gps.checkEnable());
		assertTrue(gps.canGetLocation());
	}

	@Test
	public void getLocationPrefersTheNetworkFix() {
		gps.init(false, 1000, 5);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10, 20));
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 30, 40));
		calls.clear();

		// With both available, getLocation returns the network location; the true argument makes
		// it report through the get-location callbacks.
		assertEquals(10, gps.getLocation(true).getLatitude(), 0);
		assertEquals(Arrays.asList("got:10.0,20.0", "gotInfo:10.0,20.0,3.0,35.0,90.0"), calls);
	}

	@Test
	public void getLocationFallsBackToGps() {
		gps.init(false, 1000, 5);
		// With the network provider off, getLocation falls back to the GPS last known location.
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 30, 40));
		calls.clear();
		assertEquals(30, gps.getLocation(true).getLatitude(), 0);
		assertEquals(Arrays.asList("got:30.0,40.0", "gotInfo:30.0,40.0,3.0,35.0,90.0"), calls);
	}

	@Test
	public void getLocationAfterALaterGrantUsesTheSettingsGivenToInit() {
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		gps.init(false, 2000, 5);
		// Without fine permission init registers no listener at all.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10, 20));
		assertEquals(10, gps.getLocation(false).getLatitude(), 0);
		// After the later grant, getLocation registers with the 2000 ms interval stored at init;
		// false leaves the callback log empty.
		assertEquals(2000, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
		assertTrue(calls.isEmpty());
	}

	@Test
	public void locationFiguresProviderAndStatus() {
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 1.5, 2.5));
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1.5, 2.5));
		gps.init(false, 1000, 5);
		// The status number is stored as given and read back by getStatus.
		gps.onStatusChanged(gps.getProvider(), 2, null);

		assertEquals(Arrays.asList(1.5, 2.5, 3.0, 35.0, 90.0), Arrays.asList(gps.getLatitude(), gps.getLongitude(), (double) gps.getSpeed(), gps.getAltitude(), (double) gps.getBearing()));
		// Which provider init picked depends on the device's criteria, so only membership is
		// checked.
		assertTrue(Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).contains(gps.getProvider()));
		assertEquals(2, gps.getStatus());
	}

	@Test
	public void figuresFollowTheLatestUpdate() {
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 1.5, 2.5));
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1.5, 2.5));
		gps.init(false, 1000, 5);
		locations.simulateLocation(fix(gps.getProvider(), 7.5, 8.5));
		// The simulated location is delivered through the main looper, so frame runs it before the
		// figures are read.
		frame();
		assertEquals(Arrays.asList(7.5, 8.5), Arrays.asList(gps.getLatitude(), gps.getLongitude()));
	}

	@Test
	public void providerSwitchesAreReportedUntilStopped() {
		gps.init(false, 1000, 5);
		locations.setProviderEnabled(gps.getProvider(), false);
		locations.setProviderEnabled(gps.getProvider(), true);
		// Each switch of the chosen provider reaches EnableGPS as "Disable" or "Enable", delivered
		// at frame.
		frame();
		assertEquals(Arrays.asList("Disable", "Enable"), calls);

		gps.stopUsingGPS();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		locations.setProviderEnabled(gps.getProvider(), false);
		frame();
		// After stopUsingGPS the controller is unregistered, so a further switch adds no call.
		assertEquals(2, calls.size());
	}

	@Test
	public void noGpsDialogOpensTheLocationSettings() {
		gps.buildAlertMessageNoGps("No GPS", "Turn it on?", "Settings", "Cancel");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Turn it on?", shadowOf(dialog).getMessage().toString());
		// Clicking the positive button starts the system location-settings screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frame();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
