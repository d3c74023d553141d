/*
 * Drives the speech plug-in through its static entry points under Robolectric, with the shadow
 * recognizer playing the device and a recording listener standing in for the game. startPlugin
 * constructs and initialises the plug-in, registers the listener and fetches the controller
 * fragment the plug-in added under the tag "speechController", so it must run before any other
 * plug-in call in a test. recognize pushes a result bundle into whichever recognizer was created
 * last. The @Before step grants RECORD_AUDIO, so only the test that denies it again exercises the
 * missing-permission path.
 */
package com.lorvimex.androidplugin.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.lorvimex.androidplugin.PluginTestBase;
import com.lorvimex.androidplugin.test.SpeechRecognitionTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeechJobsTest extends PluginTestBase {

	/**
	 * JUnit 4 builds a fresh test instance per test method, so the list starts empty in every test
	 * and its full contents can be compared.
	 */
	private final List<String> heard = new ArrayList<String>();

	/**
	 * The three speech-phase callbacks store their message unprefixed, and the tests expect that
	 * message to equal the callback's name; every other callback gets a prefix so the list shows
	 * which callback fired and in what order.
	 */
	private final ISpeech listener = new ISpeech() {
		public void ReadyForSpeech(String message) { heard.add(message); }
		public void BeginningOfSpeech(String message) { heard.add(message); }
		public void EndOfSpeech(String message) { heard.add(message); }
		public void Results(String message) { heard.add("Results:" + message); }
		public void Error(int error) { heard.add("Error:" + error); }
		public void ShowExtraSupportedLanguage(String languages) { heard.add("Languages:" + languages); }
		public void SpeechSearchComplete(String message) { heard.add("Search:" + message); }
		public void SpeechSearchFail(String message) { heard.add("SearchFail:" + message); }
	};

	/** The user has let the game use the microphone. */
	@Before
	public void microphone() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	/**
	 * The listener is registered only after init and frame, so anything reported before that is
	 * not recorded. The cast yields null if no fragment was added under that tag.
	 */
	private SpeechController startPlugin() {
		new SpeechPlugin();
		SpeechPlugin.init();
		frame();
		SpeechPlugin.setSpeechEventListener(listener);
		return (SpeechController) activity.getFragmentManager().findFragmentByTag("speechController");
	}

	/** The device: the recognizer hears these phrases. */
	private static void recognize(String... phrases) {
		// putStringArrayList needs an ArrayList, hence the copy; calling with no phrases sends an
		// empty candidate list.
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(phrases)));
		// Only the newest recognizer gets the results, which matters in tests that start listening
		// more than once.
		recognizer().triggerOnResults(results);
		frame();
	}

	private static ShadowSpeechRecognizer recognizer() {
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	@Test
	public void supportCheckNeedsARecognitionService() {
		startPlugin();
		// With no recognition service known to the package manager, the check answers false.
		assertFalse(SpeechPlugin.checkSpeechRecognizer());

		ComponentName service = new ComponentName("com.example.recognizer", "com.example.recognizer.Service");
		shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
		// The check becomes true only once a service is registered together with an intent filter
		// for RecognitionService.SERVICE_INTERFACE.
		shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		assertTrue(SpeechPlugin.checkSpeechRecognizer());
	}

	@Test
	public void listenAndReceiveEveryEventAndTheJoinedCandidates() {
		SpeechController controller = startPlugin();
		SpeechPlugin.startListening(5);
		Intent asked = recognizer().getLastRecognizerIntent();
		assertEquals(5, asked.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));

		recognizer().triggerOnReadyForSpeech(new Bundle());
		// The start-of-speech event is fed straight into the controller rather than through the
		// shadow recognizer.
		controller.onBeginningOfSpeech();
		recognizer().triggerOnEndOfSpeech();
		// The expected list shows that an error is reported without preventing the results that
		// arrive after it.
		recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		recognize("hello", "yellow");
		// Candidates reach the listener joined by a bare comma, so "hello" and "yellow" become
		// "hello,yellow".
		assertEquals(Arrays.asList("ReadyForSpeech", "BeginningOfSpeech", "EndOfSpeech", "Error:" + SpeechRecognizer.ERROR_NO_MATCH, "Results:hello,yellow"), heard);

		// An empty candidate list reports nothing, so the count stays at the five events above.
		recognize();
		assertEquals(5, heard.size());
	}

	@Test
	public void listeningWaitsForTheMicrophonePermission() {
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		startPlugin();
		SpeechPlugin.startListening(1);
		frame();
		// With the permission denied, no recognizer intent is sent.
		assertNull(recognizer().getLastRecognizerIntent());
		// The permission answer is checked only through its toast; the test then grants the
		// permission in the shadow and starts listening again before it expects results.
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
		assertEquals("Speech Recognizer Permission has been granted.", ShadowToast.getTextOfLatestToast());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		SpeechPlugin.startListening(1);
		recognize("now");
		// Only the later result is recorded, so the denied attempt left no events behind.
		assertEquals(Arrays.asList("Results:now"), heard);
	}

	@Test
	public void listenWithoutTheBeepMutesMusic() {
		startPlugin();
		SpeechPlugin.startListeningNoBeep(3, true);
		// Starting with the mute flag set drops the music stream to 0 before any result arrives.
		assertEquals(0, musicVolume());
		assertEquals(3, recognizer().getLastRecognizerIntent().getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		recognize("quiet");
		assertEquals(Arrays.asList("Results:quiet"), heard);
	}

	@Test
	public void listenWithSearchSearchesTheTopPhraseAndReportsItsResult() {
		startPlugin();
		SpeechPlugin.startListeningWithSearch(2);
		// Search mode asks the recognizer for the web-search language model instead of free-form.
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH, recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		recognize("weather today", "whether today");

		// The first candidate is the one searched: of "weather today" and "whether today", the
		// query is "weather today".
		Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("weather today", search.getStringExtra(SearchManager.QUERY));
		// A RESULT_OK answer carrying the query is reported to the listener as that query.
		shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "weather today"));
		assertEquals(Arrays.asList("Search:weather today"), heard);
	}

	@Test
	public void searchResultsThatFailAreReported() {
		SpeechController controller = startPlugin();
		// Request code 10 is treated as the search request. A cancel gives RESULT_CANCELED, code
		// 11 gives RESULT_CODE_DID_NOT_MATCH, RESULT_FIRST_USER gives RESULT_FAILED, and RESULT_OK
		// with null data gives SEARCH_GOT_AN_EXCEPTION.
		controller.onActivityResult(10, Activity.RESULT_CANCELED, null);
		controller.onActivityResult(11, Activity.RESULT_OK, new Intent());
		controller.onActivityResult(10, Activity.RESULT_FIRST_USER, null);
		controller.onActivityResult(10, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("SearchFail:RESULT_CANCELED", "SearchFail:RESULT_CODE_DID_NOT_MATCH",
				"SearchFail:RESULT_FAILED", "SearchFail:SEARCH_GOT_AN_EXCEPTION"), heard);
	}

	@Test
	public void listenWithAnExtraLanguage() {
		startPlugin();
		// The language tag goes into both EXTRA_LANGUAGE and EXTRA_LANGUAGE_PREFERENCE.
		SpeechPlugin.startListeningWithExtraLanguage(1, "fr-FR");
		Intent asked = recognizer().getLastRecognizerIntent();
		assertEquals("fr-FR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals("fr-FR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE));

		// This variant sets EXTRA_LANGUAGE and also puts a one-element array under the
		// additional-languages key written out as a literal string.
		SpeechPlugin.startListeningWithHackExtraLanguage(1, "de-DE");
		asked = recognizer().getLastRecognizerIntent();
		assertEquals("de-DE", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertArrayEquals(new String[] { "de-DE" }, asked.getStringArrayExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES"));
		recognize("bonjour");
		assertEquals(Arrays.asList("Results:bonjour"), heard);
	}

	@Test
	public void languageDetailsReachTheListener() {
		startPlugin();
		// The device: the recognizer's package answers the language-details broadcast.
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = new Bundle();
				extras.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<String>(Arrays.asList("en-US", "fr-FR")));
				setResultExtras(extras);
			}
		}, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
		SpeechPlugin.checkLanguageDetails();
		frame();
		assertEquals(Arrays.asList("Languages:en-US, fr-FR"), heard);
	}

	@Test
	public void cancelStopAndDestroyReachTheRecognizer() {
		startPlugin();
		SpeechPlugin.startListening(1);
		// Cancel, stop and stop-and-cancel each show a toast carrying the "[speech recognition]: "
		// prefix and the action name.
		SpeechPlugin.cancel();
		assertTrue(ShadowToast.showedToast("[speech recognition]: cancel"));
		SpeechPlugin.stopListening();
		assertTrue(ShadowToast.showedToast("[speech recognition]: stopListening"));
		SpeechPlugin.stopCancel();
		assertTrue(ShadowToast.showedToast("[speech recognition]: stopAndCancel"));
		SpeechPlugin.destroySpeechController();
		frame();
		// Destroying the controller also destroys the latest recognizer.
		assertTrue(recognizer().isDestroyed());
	}

	@Test
	public void musicVolumeStepsStayWithinRange() {
		startPlugin();
		int max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Starting from 5 keeps every step visible: 5+1=6, +3=9, −1=8, −2=6. These asserts assume
		// the stream maximum is at least 9.
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		SpeechPlugin.increaseMusicVolume();
		assertEquals(6, musicVolume());
		SpeechPlugin.increaseMusicVolumeByValue(3);
		assertEquals(9, musicVolume());
		SpeechPlugin.decreaseMusicVolume();
		assertEquals(8, musicVolume());
		SpeechPlugin.decreaseMusicVolumeByValue(2);
		assertEquals(6, musicVolume());
		// Steps beyond the range clamp: +100 stops at the stream maximum, and −100 stops at 0.
		SpeechPlugin.increaseMusicVolumeByValue(100);
		assertEquals(max, musicVolume());
		SpeechPlugin.decreaseMusicVolumeByValue(100);
		assertEquals(0, musicVolume());
	}

	@Test
	public void harnessSpeaksTheFirstRecognizedWordBack() {
		// The engine must exist before the harness is built, because its constructor launches the
		// voice-data check that the next lines answer.
		installTextToSpeechEngine();

		SpeechRecognitionTest harness = new SpeechRecognitionTest(activity);
		// The device: the engine's data check passes.
		Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		harness.startListening();
		// The spoken text is "lights", so a comma inside the top candidate counts as a word break
		// and only its first piece is spoken.
		recognize("lights,on", "nights");

		assertEquals("lights", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}
}
