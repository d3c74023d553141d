/*
 * Wraps the platform text-to-speech engine in a fragment and reports engine, utterance and locale
 * events to a TTSCallback. The fragment must be attached, since most methods go through
 * getActivity(). Startup runs in onActivityCreated: it registers a receiver for the data-installed
 * broadcast and starts the voice-data check. The check result either creates the engine right away
 * or launches the installer, and the installer's broadcast then creates the engine. onInit marks
 * the engine ready; speaking, pitch, rate and locale calls do nothing until the tts field exists.
 * Nearly every public method first passes checkPermision, which may request permissions and return
 * false instead.
 */
package com.lorvimex.androidplugin.tts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.AudioManagerController;
import com.lorvimex.androidplugin.utils.PermissionController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

@SuppressLint("NewApi")
public class TextToSpeechController extends Fragment implements TextToSpeech.OnInitListener {

	protected static final String TAG = "TextToSpeechController"; 
	/**
	 * Request code for the permission dialog, matched in onRequestPermissionsResult so other
	 * fragments' results go to the superclass.
	 */
	private static final int REQUEST_TEXT_TO_SPEECH = 7723;
	
	/**
	 * All five permissions are requested together whenever any one of them needs a rationale, and
	 * the result handler looks only at the first entry's outcome.
	 */
	private static String[] PERMISSIONS_TEXT_TO_SPEECH = {
		Manifest.permission.INTERNET,
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.ACCESS_NETWORK_STATE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.RECORD_AUDIO,
	};
	
	private Activity activity;

	/**
	 * Request code for the voice-data check activity, matched in onActivityResult.
	 */
	private int MY_DATA_CHECK_CODE = 0;
	private TextToSpeech tts;
	private TTSCallback ttsCallback;
	private String whatToSay;
	private AudioManagerController audioManagerController;
	/**
	 * Set true only by a successful onInit; while false, getAvailableLocale reports an empty
	 * string rather than building the list.
	 */
	private boolean hasInit = false;


	/**
	 * Filled only by getAvailableLocale and searched by setLocaleByCountry, so country lookups
	 * fail until the list has been built once.
	 */
	private List<Locale> localeList = new ArrayList<Locale>();
	/**
	 * Comma-joined country codes of localeList; once non-null it acts as a cache and the locale
	 * scan is not repeated.
	 */
	private String localeCountry = null;
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivityInstance only fills the field when it is null, so calling it here and again
		// in onActivityCreated is harmless.
		getActivityInstance();
		Log.e(TAG, " onCreate");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		hasInit = false;
		getActivityInstance();
		// speak and all volume methods skip their audio steps while this is null, so they only
		// adjust volume after this point.
		audioManagerController = new AudioManagerController(activity);
		// The receiver is registered before the data check so that an installer launched from
		// onActivityResult can report back through ttsBroadcastReceiver.
		registerBroadcastEvent();
		checkTTSData();
		Log.e(TAG, " onActivityCreated");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Starts the voice-data check only when permissions pass and an installer activity resolves;
	 * the outcome arrives in onActivityResult under MY_DATA_CHECK_CODE.
	 */
	public void checkTTSData() {
		if(checkPermision()) {
			boolean isActivityExist = checkTTSActivity();
			if (isActivityExist) {
				Log.e(TAG, " checking TTSData...");
				Intent checkIntent = new Intent();
				checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
			}
		}
	}

	/**
	 * Returns false both when the permission check fails and when no activity handles
	 * ACTION_INSTALL_TTS_DATA; MATCH_DEFAULT_ONLY limits the match to activities that accept
	 * implicit intents.
	 */
	public boolean checkTTSActivity() {
		boolean isActivityExist = false;
		if(checkPermision()) {
			getActivityInstance();
			PackageManager pm = activity.getPackageManager();
			Intent installIntent = new Intent();
			installIntent.setAction(
					TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			ResolveInfo resolveInfo =  pm.resolveActivity(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if(resolveInfo == null)
				Log.e(TAG, " Not able to find the activity which should be started for this intent ");
			else {
				Log.e(TAG, " able to find the activity which should be started for this intent ");
				isActivityExist = true;
			}
		}
		return isActivityExist;
	}


	public void registerBroadcastEvent() {
		if(checkPermision())
			getActivity().registerReceiver(ttsBroadcastReceiver, new IntentFilter(
					TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED));
	}

	/**
	 * Android throws IllegalArgumentException when unregistering a receiver that was never
	 * registered, so this should only follow a successful registerBroadcastEvent.
	 */
	public void unregisterBroadcastEvent() {
		if(checkPermision())
			getActivity().unregisterReceiver(ttsBroadcastReceiver);
	}

	/**
	 * Creates the engine once the installer announces that voice data is installed.
	 */
	BroadcastReceiver ttsBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED)) {
				getTTSInstance();
			}
		}
	};


	/**
	 * The null guard stops a second engine from being built when both the check result and the
	 * install broadcast arrive; the engine reports readiness asynchronously through onInit on this
	 * fragment.
	 */
	private void getTTSInstance() {
		if (tts == null) {
			tts = new TextToSpeech(getActivity(), this);
			// Attached right after construction so utterance events from the first speak call
			// reach the callback.
			tts.setOnUtteranceProgressListener(utteranceProgressListener);
		}
	}

	private void getActivityInstance() {
		if(activity == null)
			activity = this.getActivity();
	}

	public void setTextToSpeechCallbackListener(TTSCallback ttsCallback) {
		if(checkPermision())
			this.ttsCallback = ttsCallback;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, " onActivityResult");
		if (requestCode == MY_DATA_CHECK_CODE) {
			Log.e(TAG, " onActivityResult MY_DATA_CHECK_CODE");
			// On a pass the engine is built directly; on any other result the installer is
			// launched, and its broadcast later leads to getTTSInstance.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				Log.e(TAG, " onActivityResult CHECK_VOICE_DATA_PASS");
				Log.e(TAG, " data is installed");
				getTTSInstance();
			} 
			else {
				Log.e(TAG, " missing data, install it");
				Intent installIntent = new Intent();
				installIntent.setAction(
						TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
	}

	@Override
	public void onInit(int status) {		                
		// Init is only delivered when a callback was set before the engine finished starting;
		// hasInit is recorded either way.
		if (status == TextToSpeech.SUCCESS) {
			hasInit  = true;
			if (ttsCallback != null)
				ttsCallback.Init(1);
			Log.e(TAG, "initialized successfully");
		} else {
			if (ttsCallback != null)
				ttsCallback.Init(0);
			Log.e(TAG, "Initilization Failed!");
		}		                 
	}

	/**
	 * Does nothing until the engine exists, so calls made before the check result or install
	 * broadcast are dropped.
	 */
	public void speak(String whatToSay, String utteranceId) {
		if(checkPermision() && tts != null) {
			if(audioManagerController != null) {
				// A non-zero music volume is written back unchanged, while a muted stream (volume
				// 0) is raised to musicMaxVol so the speech is audible.
				if(audioManagerController.getCurrentMusicVolume() > 0) {
					audioManagerController.setMusicStreamVolume(audioManagerController.getCurrentMusicVolume());
				} else {
					audioManagerController.setMusicStreamVolume(audioManagerController.musicMaxVol);
				}
			}
			this.whatToSay = whatToSay;
			// Lollipop and later take the utterance id as a separate argument; older releases read
			// it from the parameter map under KEY_PARAM_UTTERANCE_ID.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Bundle params = new Bundle();
				params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
				tts.speak(whatToSay, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
			} else {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
				// QUEUE_FLUSH drops anything still queued, so each call interrupts the previous
				// utterance.
				tts.speak(whatToSay, TextToSpeech.QUEUE_FLUSH, param);
			}
		}
	}

	/**
	 * Clearing tts lets getTTSInstance build a fresh engine later; afterwards speak and the
	 * setters do nothing.
	 */
	public void Shutdown() {
		if(checkPermision()) {
			if (tts !=null) {
				tts.stop();
				tts.shutdown();
				tts = null;
			}
		}
	}
	
	/**
	 * Reports false when permissions fail or no engine exists, not only when the engine is idle.
	 */
	public boolean isSpeaking() {
		boolean talking = false;
		if(checkPermision()) {
			if(tts != null) {
				talking = tts.isSpeaking();
			}
		}
		return talking;
	}

	/**
	 * Forwards each utterance event to the callback by its utterance id; events raised while no
	 * callback is set are only logged.
	 */
	UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() 
	{
		
		@Override
		public void onStart(String utteranceId) {
			if(ttsCallback != null)
				ttsCallback.onStartSpeech(utteranceId);
			Log.d(TAG, "onStart ( utteranceId :" + utteranceId + " ) ");
		}

		
		@Override
		public void onError(String utteranceId) {
			if(ttsCallback != null)
				ttsCallback.onErrorSpeech(utteranceId);
			Log.d(TAG, "onError ( utteranceId :" + utteranceId + " ) ");
		}

		@Override
		public void onDone(String utteranceId) {
			if(ttsCallback != null)
				ttsCallback.onDoneSpeech(utteranceId);
			Log.d(TAG, "onDone ( utteranceId :" + utteranceId + " ) ");
		}
	};
	
	/**
	 * Clamps the input before passing it on: 3.0 becomes 2.0, -1.0 becomes 0.1, and 0.0 passes
	 * through unchanged because only negatives are raised.
	 */
	public void setPitch(float pitch) {
		if(checkPermision()) {
			if(tts != null) {
				if(pitch > 2.0f)
					pitch = 2.0f;
				if(pitch < 0.0f)
					pitch = 0.1f;
				tts.setPitch(pitch);
				Log.d(TAG, "setPitch ( pitch :" + pitch + " ) ");
			}
		}
	}
	
	/**
	 * Uses the same clamping as setPitch: 2.5 becomes 2.0, -0.5 becomes 0.1, and values from 0.0
	 * to 2.0 pass unchanged.
	 */
	public void setSpeechRate(float speechRate) {
		if(checkPermision()) {
			if(tts != null) {
				if(speechRate > 2.0f)
					speechRate = 2.0f;
				if(speechRate < 0.0f)
					speechRate = 0.1f;
				tts.setSpeechRate(speechRate);
				Log.d(TAG, "setSpeechRate ( speechRate :" + speechRate + " ) ");
			}
		}
	}
	
	/**
	 * Answers through onGetLocaleCountry, not a return value: an empty string before init, the
	 * cached string when already built, otherwise it scans the JVM locales once.
	 */
	public void getAvailableLocale() {
		if(checkPermision()) {
			if(hasInit) {
				if(localeCountry == null) {
					Locale[] locales = Locale.getAvailableLocales();
					localeList.clear();
				    for (Locale locale : locales) {
				    	try {
				    		// getISO3Country throws MissingResourceException for some locales; the
				    		// empty catch simply skips those locales.
				    		String iso = locale.getISO3Country();
					        String code = locale.getCountry();
					        String name = locale.getDisplayCountry();
					        // Only locales with a country code, an ISO3 country and a display name
					        // are kept, so language-only locales such as plain English are
					        // excluded.
					        if(!"".equals(iso) && !"".equals(code) && !"".equals(name)) 
					        {
					            Log.e("TTS", "available locale country: " + locale.getCountry() + " name: " + locale.getDisplayName() + " lang: " + locale.getLanguage());
					            localeList.add(locale);
					            // Builds the string in scan order, so locales US then GB give
					            // "US,GB"; if no locale qualifies it stays null, the callback
					            // receives null and the next call rescans.
					            if(localeCountry == null)
					            	localeCountry = locale.getCountry();
					            else
					            	localeCountry += "," + locale.getCountry();
					        }
				    	} catch(MissingResourceException e) {
				    		
				    	}
				    }
				    if(ttsCallback != null)
				    	ttsCallback.onGetLocaleCountry(localeCountry);
				} else {
					 if(ttsCallback != null)
					    	ttsCallback.onGetLocaleCountry(localeCountry);
				}
			} else {
				if(ttsCallback != null)
					ttsCallback.onGetLocaleCountry("");
			}
		}
	}
	
	/**
	 * Matches the first entry in localeList whose country code equals the argument, so several
	 * languages sharing a country resolve to whichever was listed first.
	 */
	public void setLocaleByCountry(String localeCountry) {
		if(checkPermision()) {
			if(tts != null) {
				int len = localeList.size();
				// Starting at LANG_NOT_SUPPORTED makes a country with no match in the list report
				// onSetLocale(0) without touching the engine.
				int result = TextToSpeech.LANG_NOT_SUPPORTED;
				for(int i = 0; i < len; i++) {
					Locale l = localeList.get(i);
					if(l.getCountry().equals(localeCountry)) {
						result = tts.setLanguage(l);
						break;
					}
				}
			    if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
			        if(ttsCallback != null)
			        	ttsCallback.onSetLocale(0);
			        Log.e("TTS","This Language is not supported");
			    } else {
			    	if(ttsCallback != null)
			        	ttsCallback.onSetLocale(1);
			    }
			} else {
				if(ttsCallback != null)
		        	ttsCallback.onSetLocale(0);
			}
		}
	}
	
	/**
	 * Maps an index to a fixed Locale constant, for example 7 to FRANCE and 17 to ROOT; values
	 * outside 0 to 20 fall back to US.
	 */
	public void setLocale(int val) {
		if(checkPermision()) {
			if(tts != null) {
				int result = TextToSpeech.SUCCESS;
				switch (val) {
				case 0:
					result = tts.setLanguage(Locale.US);
					break;
				case 1:
					result = tts.setLanguage(Locale.UK);
					break;
				case 2:
					result = tts.setLanguage(Locale.CANADA);
					break;
				case 3:
					result = tts.setLanguage(Locale.CANADA_FRENCH);
					break;
				case 4:
					result = tts.setLanguage(Locale.CHINA);
					break;
				case 5:
					result = tts.setLanguage(Locale.CHINESE);
					break;
				case 6:
					result = tts.setLanguage(Locale.ENGLISH);
					break;
				case 7:
					result = tts.setLanguage(Locale.FRANCE);
					break;
				case 8:
					result = tts.setLanguage(Locale.GERMAN);
					break;
				case 9:
					result = tts.setLanguage(Locale.GERMANY);
					break;
				case 10:
					result = tts.setLanguage(Locale.ITALIAN);
					break;
				case 11:
					result = tts.setLanguage(Locale.ITALY);
					break;
				case 12:
					result = tts.setLanguage(Locale.JAPAN);
					break;
				case 13:
					result = tts.setLanguage(Locale.JAPANESE);
					break;
				case 14:
					result = tts.setLanguage(Locale.KOREA);
					break;
				case 15:
					result = tts.setLanguage(Locale.KOREAN);
					break;
				case 16:
					result = tts.setLanguage(Locale.PRC);
					break;
				case 17:
					result = tts.setLanguage(Locale.ROOT);
					break;
				case 18:
					result = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
					break;
				case 19:
					result = tts.setLanguage(Locale.TAIWAN);
					break;
				case 20:
					result = tts.setLanguage(Locale.TRADITIONAL_CHINESE);
					break;
				default:
					result = tts.setLanguage(Locale.US);
					break;
				}
			    // Any result other than missing data or not supported, including the
			    // country-variant success codes, is reported as 1.
			    if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
			        if(ttsCallback != null)
			        	ttsCallback.onSetLocale(0);
			        Log.e("TTS","This Language is not supported");
			    } else {
			    	if(ttsCallback != null)
			        	ttsCallback.onSetLocale(1);
			    }
			} else {
				if(ttsCallback != null)
		        	ttsCallback.onSetLocale(0);
			}
		}
	}
	/**
	 * This and the other volume methods pass straight through to AudioManagerController once
	 * onActivityCreated has created it.
	 */
	public void increaseMusicVolume() {
		if(checkPermision()) {
			if(audioManagerController != null) {
				audioManagerController.increaseMusicVolume();
			}
		}
	}
	
	public void increaseMusicVolumeByValue(int val) {
		if(checkPermision()) {
			if(audioManagerController != null) {
				audioManagerController.increaseMusicVolumeByValue(val);
			}
		}
	}
	
	public void decreaseMusicVolume() {
		if(checkPermision()) {
			if(audioManagerController != null) {
				audioManagerController.decreaseMusicVolume();
			}
		}
	}
	
	public void decreaseMusicVolumeByValue(int val) {
		if(checkPermision()) {
			if(audioManagerController != null) {
				audioManagerController.decreaseMusicVolumeByValue(val);
			}
		}
	}

	
	/**
	 * Checks the runtime permissions. When a permission is missing and a rationale should be shown,
	 * explains it to the user, requests the permissions and reports false.
	 */
	private boolean checkPermision() {
		// The checks run in array order, and at most one branch requests permissions per call. A
		// permission that is denied without a rationale being due still yields true.
		boolean permissionGranted = false;
		if (PermissionController.isMNC()) {
			if (getActivity().checkSelfPermission(Manifest.permission.INTERNET)
					!= PackageManager.PERMISSION_GRANTED
					&& getActivity().shouldShowRequestPermissionRationale(
							Manifest.permission.INTERNET)) {
				Log.i(TAG,
						"Displaying Text To Speech permission rationale to provide additional context.");
				Toast.makeText(getActivity(),  "Internet permission is needed to use Text TO Speech.",
						Toast.LENGTH_SHORT).show();
				// The result will be received in onRequestPermissionsResult().
				requestPermissions(PERMISSIONS_TEXT_TO_SPEECH,
						REQUEST_TEXT_TO_SPEECH);
			} else if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED
					&& getActivity().shouldShowRequestPermissionRationale(
							Manifest.permission.READ_EXTERNAL_STORAGE)) {
				Log.i(TAG,
						"Displaying READ_EXTERNAL_STORAGE permission rationale to provide additional context.");
				Toast.makeText(getActivity(),  "READ_EXTERNAL_STORAGE permission is needed to use Text TO Speech.",
						Toast.LENGTH_SHORT).show();
				requestPermissions(PERMISSIONS_TEXT_TO_SPEECH,
						REQUEST_TEXT_TO_SPEECH);
			} else if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
					!= PackageManager.PERMISSION_GRANTED
					&& getActivity().shouldShowRequestPermissionRationale(
							Manifest.permission.ACCESS_NETWORK_STATE)) {
				Log.i(TAG,
						"Displaying ACCESS_NETWORK_STATE permission rationale to provide additional context.");
				Toast.makeText(getActivity(),  "ACCESS_NETWORK_STATE permission is needed to use Text TO Speech.",
						Toast.LENGTH_SHORT).show();
				requestPermissions(PERMISSIONS_TEXT_TO_SPEECH,
						REQUEST_TEXT_TO_SPEECH);
			} else if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED
					&& getActivity().shouldShowRequestPermissionRationale(
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				Log.i(TAG,
						"Displaying WRITE_EXTERNAL_STORAGE permission rationale to provide additional context.");
				Toast.makeText(getActivity(),  "WRITE_EXTERNAL_STORAGE permission is needed to use Text TO Speech.",
						Toast.LENGTH_SHORT).show();
				requestPermissions(PERMISSIONS_TEXT_TO_SPEECH,
						REQUEST_TEXT_TO_SPEECH);
			} else if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED
					&& getActivity().shouldShowRequestPermissionRationale(
							Manifest.permission.RECORD_AUDIO)) {
				Log.i(TAG,
						"Displaying RECORD_AUDIO permission rationale to provide additional context.");
				Toast.makeText(getActivity(),  "RECORD_AUDIO permission is needed to use Text TO Speech.",
						Toast.LENGTH_SHORT).show();
				requestPermissions(PERMISSIONS_TEXT_TO_SPEECH,
						REQUEST_TEXT_TO_SPEECH);
			} else {
				permissionGranted = true;
			}
		} else {
			// When isMNC is false, no runtime check runs and permissions are treated as granted.
			permissionGranted = true;
		}
		return permissionGranted;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only this fragment's request code is handled here; any other code goes to the superclass
		// unchanged.
		if (requestCode == REQUEST_TEXT_TO_SPEECH) {
			Log.i(TAG, "Received response for Text To Speech permission request.");
			// Only the first requested permission's result is checked; an interrupted request comes
			// back with none.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.i(TAG, "Text To Speech permission has now been granted.");
				Toast.makeText(getActivity(), "Text To Speech Permission has been granted."
						  , Toast.LENGTH_SHORT).show();
			} else {
				Log.i(TAG, "Text To Speech permission was NOT granted.");
				Toast.makeText(getActivity(), "Text To Speech Permissions were not granted."
						  , Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
