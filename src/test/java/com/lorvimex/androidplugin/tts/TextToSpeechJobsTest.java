/*
 * Tests TextToSpeechController as a fragment, with the shadow activity and engine playing the
 * device and a recording callback standing in for Unity. attach adds the fragment and registers
 * the callback. Attaching on a device with an engine already launches the voice-data check, so
 * startEngine can answer it straight away. Once a passing check has created an engine, startEngine
 * fires its init, and the tests then speak, set parameters and locales, and shut the engine down.
 */
package com.lorvimex.androidplugin.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.lorvimex.androidplugin.PluginTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TextToSpeechJobsTest extends PluginTestBase {

	private final List<String> calls = new ArrayList<String>();
	private TextToSpeechController controller;

	private final TTSCallback callback = new TTSCallback() {
		// The controller reports its own status codes: TextToSpeech.SUCCESS arrives as 1 and
		// TextToSpeech.ERROR arrives as 0, as the expected "Init:1" and "Init:0" show.
		public void Init(int status) { calls.add("Init:" + status); }
		public void onStartSpeech(String utteranceId) { calls.add("start:" + utteranceId); }
		public void onDoneSpeech(String utteranceId) { calls.add("done:" + utteranceId); }
		public void onErrorSpeech(String utteranceId) { calls.add("error:" + utteranceId); }
		public void onGetLocaleCountry(String localeCountries) { calls.add("countries:" + localeCountries); }
		public void onSetLocale(int status) { calls.add("locale:" + status); }
	};

	/** Attaches the controller as Unity does, on a device that has a text-to-speech engine. */
	private void attach(boolean engineInstalled) {
		if (engineInstalled) {
			installTextToSpeechEngine();
		}
		controller = new TextToSpeechController();
		activity.getFragmentManager().beginTransaction().add(controller, "textToSpeechController").commit();
		frame();
		controller.setTextToSpeechCallbackListener(callback);
	}

	/** The device: the engine's data check answers, then the engine calls back its init. */
	private ShadowTextToSpeech startEngine(int checkResult, int initStatus) {
		// The next activity started for result must be the data check, which the action assert
		// confirms before the answer is sent.
		Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadowOf(activity).receiveResult(check, checkResult, new Intent());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// A failed check creates no engine, so callers receive null and there is no init to fire.
		if (tts == null) {
			return null;
		}
		shadowOf(tts).getOnInitListener().onInit(initStatus);
		return shadowOf(tts);
	}

	@Test
	public void engineCheckStartsTheEngineAndReportsInit() {
		attach(true);
		assertTrue(controller.checkTTSActivity());
		startEngine(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, TextToSpeech.SUCCESS);
		assertEquals(Arrays.asList("Init:1"), calls);
	}

	@Test
	public void engineCheckFailuresAreHandled() {
		attach(false);
		// With no engine installed, the check answers false and starts no activity.
		assertFalse(controller.checkTTSActivity());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		attach(true);
		assertNull(startEngine(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, TextToSpeech.SUCCESS));
		// A failed check launches the install-voice-data activity instead of creating an engine.
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());

		controller.onInit(TextToSpeech.ERROR);
		assertEquals(Arrays.asList("Init:0"), calls);
	}

	@Test
	public void voiceDataInstalledAfterAFailedCheckStartsTheEngine() {
		attach(true);
		assertNull(startEngine(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, TextToSpeech.SUCCESS));
		// Speaking before any engine exists reports nothing; the recorded calls afterwards contain
		// only the later init.
		controller.speak("too early", "early");
		// The device: the engine reports its newly installed voice data.
		activity.sendBroadcast(new Intent(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED));
		frame();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Arrays.asList("Init:1"), calls);
	}

	@Test
	public void speakReportsItsUtteranceAndShutsDown() {
		attach(true);
		ShadowTextToSpeech engine = startEngine(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, TextToSpeech.SUCCESS);
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

		controller.speak("good morning", "greeting");
		assertEquals("good morning", engine.getLastSpokenText());
		// Speaking raises the music stream from 0 to its maximum.
		assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC), musicVolume());
		engine.getUtteranceProgressListener().onStart("greeting");
		engine.getUtteranceProgressListener().onDone("greeting");
		// An error after done is still reported, and the controller does not count as speaking
		// after these events.
		engine.getUtteranceProgressListener().onError("greeting");
		assertEquals(Arrays.asList("Init:1", "start:greeting", "done:greeting", "error:greeting"), calls);
		assertFalse(controller.isSpeaking());

		controller.Shutdown();
		assertTrue(engine.isShutdown());
		assertFalse(controller.isSpeaking());
	}

	@Test
	public void pitchAndRateAreClamped() {
		attach(true);
		ShadowTextToSpeech engine = startEngine(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, TextToSpeech.SUCCESS);
		// The engine's private parameter bundle is read by reflection. Pitch and rate are stored
		// there as whole percentages: 1.5 becomes 150 and 0.5 becomes 50. Values are clamped to
		// the range 10 to 200, so 5 and 9 become 200, and −1 becomes 10.
		Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
		controller.setPitch(1.5f);
		controller.setSpeechRate(0.5f);
		assertEquals(Arrays.asList(150, 50), Arrays.asList(params.getInt("pitch"), params.getInt("rate")));
		controller.setPitch(5f);
		controller.setSpeechRate(9f);
		assertEquals(Arrays.asList(200, 200), Arrays.asList(params.getInt("pitch"), params.getInt("rate")));
		controller.setPitch(-1f);
		controller.setSpeechRate(-1f);
		assertEquals(Arrays.asList(10, 10), Arrays.asList(params.getInt("pitch"), params.getInt("rate")));
		assertFalse(engine.isShutdown());
	}

	@Test
	public void localesAreListedAndSet() {
		attach(true);
		// Before an engine exists the country list is empty ("countries:"), which is why the full
		// list is read at index 2, after the init.
		controller.getAvailableLocale();
		ShadowTextToSpeech engine = startEngine(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, TextToSpeech.SUCCESS);
		controller.getAvailableLocale();
		List<String> countries = Arrays.asList(calls.get(2).substring("countries:".length()).split(","));
		assertEquals("countries:", calls.get(0));
		assertTrue(countries.contains("FR") && countries.contains("JP"));

		// The four locale calls report 0, 1, 0 and 1 in that order. The first FR call reports 0
		// yet still sets a French locale on the engine, and it reports 1 once that locale is
		// marked available. The engine ends on Locale.US.
		controller.setLocaleByCountry("FR");
		Locale chosen = engine.getCurrentLanguage();
		assertEquals("FR", chosen.getCountry());
		ShadowTextToSpeech.addLanguageAvailability(chosen);
		controller.setLocaleByCountry("FR");
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		controller.setLocale(12);
		controller.setLocale(99);
		assertEquals(Locale.US, engine.getCurrentLanguage());
		assertEquals(Arrays.asList("locale:0", "locale:1", "locale:0", "locale:1"), calls.subList(3, 7));
	}

	@Test
	public void musicVolumeSteps() {
		// Volume steps need no engine: 5+1+4=10, then −1−3=6.
		attach(false);
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		controller.increaseMusicVolume();
		controller.increaseMusicVolumeByValue(4);
		assertEquals(10, musicVolume());
		controller.decreaseMusicVolume();
		controller.decreaseMusicVolumeByValue(3);
		assertEquals(6, musicVolume());
	}
}
