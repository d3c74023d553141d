/*
 * Checks DeviceInfoController against a Robolectric device whose telephony and Settings values are
 * set up front, covering the ids, SIM state, the permission path, the derived unique id and the
 * threaded advertising-id lookup.
 */
package com.lorvimex.androidplugin.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lorvimex.androidplugin.PluginTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class DeviceInfoJobsTest extends PluginTestBase {

	private DeviceInfoController controller;
	private ShadowTelephonyManager phone;

	@Before
	public void device() {
		// Granted by default so the telephony getters read values; one test denies it again.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		phone = shadowOf((TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("356938035643809");
		phone.setSimSerialNumber("8991101200003204510");
		phone.setLine1Number("+15551234567");
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		controller = new DeviceInfoController();
		// The controller runs as a UI-less fragment; commit only schedules the transaction, and
		// frame runs it so the fragment is attached before any test.
		activity.getFragmentManager().beginTransaction().add(controller, "deviceInfoController").commit();
		frame();
	}

	@Test
	public void idsSimAndPhoneNumber() {
		assertEquals("9774d56d682e549c", controller.getAndroidId());
		assertTrue(controller.checkSim());
		assertEquals("356938035643809", controller.getTelephonyDeviceId());
		assertEquals("8991101200003204510", controller.getTelephonySimSerialNumber());
		assertEquals("+15551234567", controller.getPhoneNumber());

		// checkSim follows the SIM state: ready gives true, absent gives false.
		phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertFalse(controller.checkSim());
	}

	@Test
	public void withoutThePhonePermissionTheTelephonyGettersAskForIt() {
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		// Without the permission each telephony getter returns an empty string and opens the
		// permission request, while the Android id needs none.
		assertEquals("", controller.getTelephonyDeviceId());
		assertEquals("", controller.getPhoneNumber());
		assertEquals("9774d56d682e549c", controller.getAndroidId());
		// Answering that request with a grant makes the controller toast the confirmation.
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
		assertEquals("READ PHONE STATE Permission has been granted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uniqueIdIsTheSameForTheSameIdsOnly() {
		String id = controller.generateUniqueId();
		UUID.fromString(id);
		// The id is derived, not random: the same inputs give the same UUID-formed string, and
		// changing the SIM serial or the Android id changes it.
		assertEquals(id, controller.generateUniqueId());

		phone.setSimSerialNumber("8991101200003204511");
		String otherSim = controller.generateUniqueId();
		assertNotEquals(id, otherSim);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");
		assertNotEquals(otherSim, controller.generateUniqueId());
	}

	@Test
	public void advertisingIdArrivesOnItsOwnThread() throws InterruptedException {
		final BlockingQueue<String> answers = new ArrayBlockingQueue<String>(4);
		controller.setDeviceInfoCallbackListener(new IDeviceInfoCallback() {
			public void GetAdvertisingIdComplete(String advertisingId) {
				answers.add(advertisingId);
			}

			public void GetAdvertisingIdFail(String message) {
				answers.add("fail:" + message);
			}
		});
		controller.getAdvertisingId();
		// Waits up to ten seconds because the callback arrives on the controller's worker thread;
		// a null or "fail:" answer does not parse as a UUID and fails the test.
		UUID.fromString(answers.poll(10, TimeUnit.SECONDS));
		// No second callback within 200 ms, so one lookup answers once.
		assertNull(answers.poll(200, TimeUnit.MILLISECONDS));
	}
}
