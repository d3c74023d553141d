/*
 * Feeds each controller's permission callback with a one-element grant result and reads back the
 * toast it shows. The request codes are 7719 for speech, 7723 for text-to-speech, 9 for device
 * info, and 73 and 74 for the GPS coarse and fine location requests. The last block sends each
 * controller another controller's code and expects no toast at all.
 */
package com.lorvimex.androidplugin.utils;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.content.pm.PackageManager;

import com.lorvimex.androidplugin.PluginTestBase;
import com.lorvimex.androidplugin.deviceinfo.DeviceInfoController;
import com.lorvimex.androidplugin.gps.GPSController;
import com.lorvimex.androidplugin.speech.SpeechController;
import com.lorvimex.androidplugin.tts.TextToSpeechController;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PermissionResultsTest extends PluginTestBase {

	/**
	 * The permission name is not a real permission; the toasts depend only on the request code and
	 * the grant result.
	 */
	private static final String[] ANY = { "permission" };
	private static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED };
	private static final int[] DENIED = { PackageManager.PERMISSION_DENIED };

	private <T extends Fragment> T attach(T fragment) {
		// The fragment is tagged with its class name. executePendingTransactions commits at once,
		// so the fragment is attached before its callbacks run.
		activity.getFragmentManager().beginTransaction().add(fragment, fragment.getClass().getSimpleName()).commit();
		activity.getFragmentManager().executePendingTransactions();
		return fragment;
	}

	private static String toast() {
		String text = ShadowToast.getTextOfLatestToast();
		// Clearing the shadow after each read makes a later null mean that no toast appeared since
		// this read.
		ShadowToast.reset();
		return text;
	}

	@Test
	public void eachControllerAnswersItsOwnRequestCodesOnly() {
		SpeechController speech = attach(new SpeechController());
		speech.onRequestPermissionsResult(7719, ANY, GRANTED);
		assertEquals("Speech Recognizer Permission has been granted.", toast());
		speech.onRequestPermissionsResult(7719, ANY, DENIED);
		assertEquals("Speech Recognizer Permissions were not granted.", toast());

		TextToSpeechController tts = attach(new TextToSpeechController());
		tts.onRequestPermissionsResult(7723, ANY, GRANTED);
		assertEquals("Text To Speech Permission has been granted.", toast());
		tts.onRequestPermissionsResult(7723, ANY, DENIED);
		assertEquals("Text To Speech Permissions were not granted.", toast());

		DeviceInfoController deviceInfo = attach(new DeviceInfoController());
		deviceInfo.onRequestPermissionsResult(9, ANY, GRANTED);
		assertEquals("READ PHONE STATE Permission has been granted.", toast());
		deviceInfo.onRequestPermissionsResult(9, ANY, DENIED);
		assertEquals("READ PHONE STATE Permissions were not granted.", toast());

		// The GPS controller is built directly with the activity rather than added as a fragment.
		GPSController gps = new GPSController(activity);
		gps.onRequestPermissionsResult(73, ANY, GRANTED);
		// The granted text ends in a space, and the assert matches it exactly.
		assertEquals("REQUEST ACCESS COARSE LOCATION Permission has been granted. ", toast());
		gps.onRequestPermissionsResult(74, ANY, DENIED);
		assertEquals("REQUEST ACCESS FINE LOCATION Permissions were not granted.", toast());

		speech.onRequestPermissionsResult(9, ANY, GRANTED);
		tts.onRequestPermissionsResult(73, ANY, GRANTED);
		deviceInfo.onRequestPermissionsResult(7719, ANY, GRANTED);
		gps.onRequestPermissionsResult(7723, ANY, GRANTED);
		assertEquals(null, toast());
	}
}
