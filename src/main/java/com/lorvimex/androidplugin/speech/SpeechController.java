/*
 * A Fragment that wraps Android's SpeechRecognizer. It creates the recognizer once its activity
 * exists, starts listening with an intent built for each mode, and passes the RecognitionListener
 * callbacks, on the UI thread, to one ISpeech listener. In web-search mode the top candidate
 * launches a web-search activity, and its result comes back through onActivityResult as
 * SpeechSearchComplete or SpeechSearchFail. A broadcast receiver reads supported and preferred
 * recognition languages from result extras. Most public calls first pass checkPermision, and the
 * listening calls also pass checkAudioPermision. The recognizer is a static field, so init, run
 * from onActivityCreated, has to come before any listening call.
 */
package com.lorvimex.androidplugin.speech;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.AudioManagerController;
import com.lorvimex.androidplugin.utils.PermissionController;

import java.util.ArrayList;
import java.util.List;

/**
 * NewApi lint is turned off for the whole class; the permission calls that need a newer API level
 * run only when PermissionController.isMNC() is true, in checkPermision and checkAudioPermision.
 */
@SuppressLint("NewApi")
public class SpeechController  extends Fragment implements RecognitionListener {
	
	protected static final String TAG = "SpeechController" ;
	
	/**
	 * Written by each start method and read later by the callbacks and by cancel, stopListening
	 * and stopCancel, so those show toasts according to the value left by the last start.
	 */
	private boolean isDebug = false;
	/**
	 * Gets every callback; while it is null, the callbacks still log but report nothing. It is set
	 * only through setSpeechEventListener.
	 */
	private ISpeech ispeech = null;
	
	/**
	 * Static, so one recognizer is shared by every instance of this fragment; init destroys the
	 * one it finds before creating another.
	 */
	private static SpeechRecognizer speechRecognizer;
	/**
	 * Written only by speechRecognizerReceiver from EXTRA_SUPPORTED_LANGUAGES, and null until such
	 * a reply arrives.
	 */
	private List<String> supportedLanguages;
	/**
	 * Written only by speechRecognizerReceiver from EXTRA_LANGUAGE_PREFERENCE, and null until such
	 * a reply arrives.
	 */
	private String languagePreference;
	
	/**
	 * Created in init; it is null before onActivityCreated, and each use is null-checked.
	 */
	private AudioManagerController audioManagerController;
	
	/**
	 * Chooses what onResults does: false sends all candidates to Results, true starts a web search
	 * with the first one. Only startListeningWithSearch sets it true; every other start method
	 * sets it back to false.
	 */
	private boolean isWebSearch = false;
	/**
	 * onActivityResult matches this code to treat a result as the outcome of startSearch.
	 */
	private static final int SEARCH_REQUEST_CODE = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, " onCreate");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * init runs here rather than in onCreate because it needs getActivity(); before this,
	 * listening calls find no recognizer, or one left by another instance.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// This pairs with the registration in onResume, so the receiver is only registered while
		// the fragment is resumed.
		unregisterBroadcastEvent();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, including the first one after onActivityCreated, and only
		// when checkPermision passes.
		registerBroadcastEvent();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds a new AudioManagerController, then replaces the shared recognizer and makes this
	 * fragment its RecognitionListener, so the on* methods below receive its events.
	 */
	private void init(){
		audioManagerController = new AudioManagerController(getActivity());
		// The application context is used so the recognizer does not keep a reference to the
		// activity. A recognizer left by an earlier init is destroyed before it is replaced.
		if (speechRecognizer != null) {
			speechRecognizer.destroy();
		}
		speechRecognizer= SpeechRecognizer.createSpeechRecognizer(getActivity().getApplicationContext());
		// The listener is attached only when createSpeechRecognizer gave back an instance.
		if (speechRecognizer!= null) {
			speechRecognizer.setRecognitionListener(this);
		}
	}
	
	/**
	 * The listener is stored only when checkPermision passes; otherwise the call does nothing
	 * beyond any permission request that the check starts, and it has to be called again later.
	 */
	public void setSpeechEventListener(final ISpeech ispeech){
		if(checkPermision()) {
			this.ispeech = ispeech;
		}
	}

	/**
	 * Returns false without asking the system when checkPermision fails; otherwise it returns
	 * SpeechRecognizer.isRecognitionAvailable for the application context.
	 */
	public boolean checkSupport(boolean isDebug){
		boolean isSupport = false;
		if(checkPermision()) {
			isSupport = SpeechRecognizer.isRecognitionAvailable(getActivity().getApplicationContext());
		}
		return isSupport;
	}
	
	/**
	 * Start to input speech.
	 */
	public void startListening(int numberOfResults, boolean isDebug){
		// Both checks must pass. While the microphone permission is missing, checkAudioPermision
		// starts a request and returns false, so a first call after install can start nothing and
		// has to be repeated once the permission is granted.
		if(checkPermision() && checkAudioPermision()) {
			// Both flags are stored on the fragment because the recognizer callbacks read them
			// later.
			this.isDebug = isDebug;
			this.isWebSearch = false;

			// Both branches write back the current music volume, so a volume muted to 0 by
			// startListeningNoBeep stays at 0 here.
			if(audioManagerController!=null){
				int musicStreamVol = audioManagerController.getCurrentMusicVolume();
				if(musicStreamVol>0) {
					audioManagerController.setMusicStreamVolume(audioManagerController.getCurrentMusicVolume());
				} else {
					audioManagerController.setMusicStreamVolume(audioManagerController.getCurrentMusicVolume());
				}
			}
			
			// The intent is built anew on each call: free-form model, a fixed prompt, and at most
			// numberOfResults candidates, which onResults later joins.
			Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			// The caller package is taken from the Java package of the activity's class.
			speechRecognizerIntent.putExtra("calling_package", getActivity().getClass().getPackage().getName());
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, numberOfResults);
			// This returns at once; results arrive through the RecognitionListener methods below.
			// Unlike cancel and stopListening, this call is made on the caller's thread rather
			// than posted to the UI thread.
			speechRecognizer.startListening(speechRecognizerIntent);
			if(isDebug){
				Toast.makeText(getActivity(), "startListening", Toast.LENGTH_SHORT).show();
				Log.d("[speech recognition]","startListening");
			}
		}
	}
	
	/**
	 * Start to input speech and the result of that will do search work.
	 */
	public void startListeningWithSearch(int numberOfResults, boolean isDebug){
		// Same steps as startListening, but isWebSearch becomes true, so onResults starts a web
		// search with the first candidate instead of calling Results.
		if(checkPermision() && checkAudioPermision()) {
			this.isDebug = isDebug;
			this.isWebSearch = true;

			if (audioManagerController != null) {
				int musicStreamVol = audioManagerController.getCurrentMusicVolume();
				if (musicStreamVol > 0) {
					audioManagerController.setMusicStreamVolume(audioManagerController.getCurrentMusicVolume());
				} else {
					audioManagerController.setMusicStreamVolume(audioManagerController.getCurrentMusicVolume());
				}
			}
			Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			speechRecognizerIntent.putExtra("calling_package", getActivity().getClass().getPackage().getName());
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");
			// The web-search language model is used here in place of the free-form model of the
			// other start methods.
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, numberOfResults);
			speechRecognizer.startListening(speechRecognizerIntent);
			if (isDebug) {
				Toast.makeText(getActivity(), "startListening", Toast.LENGTH_SHORT).show();
				Log.d("[speech recognition]", "startListening");
			}
		}
	}
	
	/** Start to input speech. it will work if supported language id found.
	 */
	public void startListeningWithExtraLanguage(int numberOfResults, String extraLanguage, boolean isDebug){
		// Same steps as startListening, with extraLanguage added to the intent.
		if(checkPermision() && checkAudioPermision()) {
			this.isDebug = isDebug;
			this.isWebSearch = false;

			if (audioManagerController != null) {
				int musicStreamVol = audioManagerController.getCurrentMusicVolume();
				if (musicStreamVol > 0) {
					audioManagerController.setMusicStreamVolume(audioManagerController.getCurrentMusicVolume());
				} else {
					audioManagerController.setMusicStreamVolume(audioManagerController.getCurrentMusicVolume());
				}
			}

			Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			speechRecognizerIntent.putExtra("calling_package", getActivity().getClass().getPackage().getName());
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			// The same extraLanguage value, for example a tag such as "fr-FR", goes under each of
			// the three language keys.
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, extraLanguage);
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, extraLanguage);
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, extraLanguage);
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, numberOfResults);
			speechRecognizer.startListening(speechRecognizerIntent);
			if (isDebug) {
				Toast.makeText(getActivity(), "startListening", Toast.LENGTH_SHORT).show();
				Log.d("[speech recognition]", "startListening");
			}
		}
	}
	
	/** 
	 * Start to input speech. this method is used to hack by using EXTRA_ADDITIONAL_LANGUAGES to support EXTRA_LANGUAGE
	 * if you want to use this method, please check that this method will work on your devices !!!
	 * @param numberOfResults :limiting the number of candidates returned by the speech recognition system.
	 * @param extraLanguage ID of language
	 * @param isDebug :for debug application (it will show message).
	 */
	public void startListeningWithHackExtraLanguage(int numberOfResults,String extraLanguage, boolean isDebug){
		// Same steps as startListeningWithExtraLanguage, plus one extra entry.
		if(checkPermision() && checkAudioPermision()) {
			this.isDebug = isDebug;
			this.isWebSearch = false;

			if (audioManagerController != null) {
				int musicStreamVol = audioManagerController.getCurrentMusicVolume();
				if (musicStreamVol > 0) {
					audioManagerController.setMusicStreamVolume(audioManagerController.getCurrentMusicVolume());
				} else {
					audioManagerController.setMusicStreamVolume(audioManagerController.getCurrentMusicVolume());
				}
			}
			Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			speechRecognizerIntent.putExtra("calling_package", getActivity().getClass().getPackage().getName());
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, extraLanguage);
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, extraLanguage);
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, extraLanguage);
			// A one-element string array holding the same language is put under this literal key.
			speechRecognizerIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{extraLanguage});
			
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, numberOfResults);
			speechRecognizer.startListening(speechRecognizerIntent);
			if (isDebug) {
				Toast.makeText(getActivity(), "startListening", Toast.LENGTH_SHORT).show();
				Log.d("[speech recognition]", "startListening");
			}
		}
	}
	
	/**
	 * Start to input speech, optionally muting the music stream first so the start beep is not heard.
	 * @param numberOfResults
	 * @param isMuteBeep
	 * @param isDebug
	 */
	public void startListeningNoBeep(int numberOfResults, boolean isMuteBeep, boolean isDebug){

		// With isMuteBeep the music stream is set to 0 before listening, and nothing in this class
		// puts it back. A later call with isMuteBeep false writes back the current volume, which
		// is still 0, so only the increase methods raise it again.
		if(checkPermision() && checkAudioPermision()) {
			this.isDebug = isDebug;
			this.isWebSearch = false;

			if(isMuteBeep) {
				if (audioManagerController != null) {
					audioManagerController.setMusicStreamVolume(0);
				}
			} else {
				if (audioManagerController != null) {
					int musicStreamVol = audioManagerController.getCurrentMusicVolume();
					if (musicStreamVol > 0) {
						audioManagerController.setMusicStreamVolume(audioManagerController.getCurrentMusicVolume());
					} else {
						audioManagerController.setMusicStreamVolume(audioManagerController.getCurrentMusicVolume());
					}
				}
			}


			Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			speechRecognizerIntent.putExtra("calling_package", getActivity().getClass().getPackage().getName());
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, numberOfResults);
			speechRecognizer.startListening(speechRecognizerIntent);
			if (isDebug) {
				Toast.makeText(getActivity(), "startListening", Toast.LENGTH_SHORT).show();
				Log.d("[speech recognition]", "startListening");
			}
		}
	}
	
	/**
	 * onResults calls this with the first candidate in web-search mode, but it is public and takes
	 * any query; onActivityResult reports the outcome.
	 */
	public void startSearch(String searchQuery) {
		Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
		searchIntent.putExtra(SearchManager.QUERY, searchQuery);
		// Request code 10 is the one onActivityResult treats as a search result; started from this
		// fragment so that the result comes back to its onActivityResult.
		startActivityForResult(searchIntent, SEARCH_REQUEST_CODE);
	}
	
	/**
	 * 
	 * Reject of onResults() & onPartialResults(). 
	 * similar dialog will do nothing 
	 */
	public void cancel(){
		// The recognizer call is posted to the UI thread because SpeechRecognizer methods must run
		// on the main thread; this method can therefore be called from any thread.
		if(checkPermision()) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					speechRecognizer.cancel();
					Log.d("[speech recognition]", "cancel");
					if (isDebug)
						showToastMessage("[speech recognition]: cancel");
				}
			});
		}
	}
	
	/**
	 * 
	 * Stop listening and get input speech. 
	 * similar dialog will get result.
	 */
	public void stopListening(){
		// stopListening ends audio capture, and the recognizer still delivers onResults for what
		// it heard, unlike cancel.
		if(checkPermision()) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					speechRecognizer.stopListening();
					Log.d("[speech recognition]", "stopListening");
					if (isDebug)
						showToastMessage("[speech recognition]: stopListening");
				}
			});
		}
	}
   
	/**
	 * 
	 * Stop listening and Reject of onResults() & onPartialResults(). 
	 * similar dialog will cancel without doing anything.
	 */
	public void stopCancel(){
		// Stop, then cancel, in that order: capture ends and the pending result is dropped, so
		// Results is not called.
		if(checkPermision()) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					speechRecognizer.stopListening();
					speechRecognizer.cancel();
					Log.d("[speech recognition]", "stopAndCancel");
					if (isDebug)
						showToastMessage("[speech recognition]: stopAndCancel");
				}
			});
		}
	}

	/**
	 * This runs on the caller's thread and is not posted like the others. After destroy the static
	 * field still holds the destroyed recognizer until init runs again.
	 */
	public void destroySpeechController(){
		if(checkPermision()) {
			speechRecognizer.stopListening();
			speechRecognizer.destroy();
		}
	}

	/**
	 * This and the three methods below only pass the call on to AudioManagerController after
	 * checkPermision; before init they do nothing.
	 */
	public void increaseMusicVolume(){
		if(checkPermision()) {
			if (audioManagerController != null)
				audioManagerController.increaseMusicVolume();
		}
	}

	public void increaseMusicVolumeByValue(int val){
		if(checkPermision()) {
			if (audioManagerController != null)
				audioManagerController.increaseMusicVolumeByValue(val);
		}
	}
	public void decreaseMusicVolume(){
		if(checkPermision()) {
			if (audioManagerController != null)
				audioManagerController.decreaseMusicVolume();
		}
	}

	public void decreaseMusicVolumeByValue(int val){
		if(checkPermision()) {
			if (audioManagerController != null)
				audioManagerController.decreaseMusicVolumeByValue(val);
		}
	}
	
	/**
	 * Sends an ordered ACTION_GET_LANGUAGE_DETAILS broadcast with speechRecognizerReceiver as its
	 * final receiver, starting from RESULT_OK with no data or extras. The recognizer's reply comes
	 * back in the result extras, which onReceive reads.
	 */
	public void checkLanguageDetails(){
		Intent languageCheck = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
		getActivity().sendOrderedBroadcast(languageCheck, null, speechRecognizerReceiver, null, Activity.RESULT_OK, null, null);
	}
	
	/**
	 * The receiver is registered here for the TTS check-data action. Replies to
	 * checkLanguageDetails do not depend on this, because sendOrderedBroadcast hands them to the
	 * final receiver directly.
	 */
	public void registerBroadcastEvent(){
		if(checkPermision()) {
			getActivity().registerReceiver(speechRecognizerReceiver, new IntentFilter(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));
		}
	}
	
	public void unregisterBroadcastEvent(){
		if(checkPermision()) {
			getActivity().unregisterReceiver(speechRecognizerReceiver);
		}
	}
	
	/**
	 * One receiver serves both the ordered language-details reply and registered broadcasts.
	 * getResultExtras(true) gives an empty Bundle instead of null when no extras were set, so the
	 * containsKey checks never see null.
	 */
	BroadcastReceiver speechRecognizerReceiver = new BroadcastReceiver() { 

        @Override 
        public void onReceive(Context context, Intent intent) { 
            if (intent.getAction().equals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)) { 

            } 

            Bundle results = getResultExtras(true); 

            if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) { 
            	languagePreference = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE); 
                Log.i(TAG, "speechRecognizerReceiver Received response languagePreference: " + languagePreference); 
            } 

            if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) 
            { 
            	supportedLanguages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
            	// The list is flattened by removing the brackets from List.toString(); for example
            	// [en-US, fr-FR] becomes "en-US, fr-FR" before it goes to
            	// ShowExtraSupportedLanguage.
            	if(ispeech!=null)
            		ispeech.ShowExtraSupportedLanguage(supportedLanguages.toString().replace("[", "").replace("]", ""));
                Log.i(TAG, "speechRecognizerReceiver Received response supportedLanguages: " + supportedLanguages); 
            } 

        } 
    };
	
	@Override
	public void onReadyForSpeech(Bundle params) {
		// Each listener callback posts its ISpeech call and debug toast to the activity's UI
		// thread, so the host gets every event there; the log call runs right away on the
		// callback's thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				if(ispeech!=null){
					ispeech.ReadyForSpeech("ReadyForSpeech");
				}
				if(isDebug)
					showToastMessage("[speech recognition]: onReadyForSpeech");
			}
		});
		Log.d("[speech recognition]", "onReadyForSpeech");
	}

	@Override
	public void onBeginningOfSpeech() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(ispeech!=null){
					ispeech.BeginningOfSpeech("BeginningOfSpeech");
				}
				if(isDebug)
					showToastMessage("[speech recognition]: onBeginningOfSpeech");
			}
		});
		Log.d("[speech recognition]", "onBeginningOfSpeech");
	}

	/**
	 * Changes in input level are dropped; nothing reaches ISpeech.
	 */
	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		// The audio buffer is not passed on; only a debug toast and a log line result.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(isDebug)
					showToastMessage("[speech recognition]: onBufferReceived");
			}
		});
		Log.d("[speech recognition]", "onBufferReceived");
	}

	@Override
	public void onEndOfSpeech() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(ispeech!=null){
					ispeech.EndOfSpeech("EndOfSpeech");
				}
				if(isDebug)
					showToastMessage("[speech recognition]: onEndOfSpeech");
			}
		});
		Log.d("[speech recognition]", "onEndOfSpeech");
	}

	@Override
	public void onError(final int error) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(ispeech!=null){
					ispeech.Error(error);
				}
				if(isDebug)
					showToastMessage("[speech recognition]: onError");
			}
		});
		Log.d("[speech recognition]", "onError");
	}
	
	@Override
	public void onResults( Bundle results) {
        // This holds up to EXTRA_MAX_RESULTS candidate strings for the utterance.
        final ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // An empty candidate list reports nothing: neither Results nor SpeechSearchFail is called.
        if(!data.isEmpty()){ 
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					
					int len = data.size();
					// Candidates are joined with commas and no spaces, so ["hello world", "hello
					// word"] gives "hello world,hello word".
					String words="";
					for(int i=0;i<len;i++){
						if(i==0){
							words += data.get(i);					
						}
						else{
							words += ("," + data.get(i));					
						}
					}
					// Without a listener, neither Results nor the web search happens, even in
					// web-search mode.
					if(ispeech!=null) {
						// In web-search mode only the first candidate is used, and Results is not
						// called.
						if (!isWebSearch) {
							ispeech.Results(words);
						} else {
							if (len > 0) {
								startSearch(data.get(0));
							} else {
								if (ispeech != null)
									ispeech.SpeechSearchFail("GOT_EMPTY\t");
							}
						}
					}

					if(isDebug)
						showToastMessage("[speech recognition got text]: "+data.get(0));
					
				}
			});
			Log.d("[speech recognition]", "onResults:" + data.get(0));
        }
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		// Partial hypotheses only arrive if EXTRA_PARTIAL_RESULTS was requested, which no start
		// method here does; they are never passed on.
		if(isDebug)
			showToastMessage("[speech recognition]: onPartialResults");
		Log.d("[speech recognition]", "onPartialResults");
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		// Recognizer events are logged and never passed on.
		if(isDebug)
			showToastMessage("[speech recognition]: onEvent");
		Log.d("[speech recognition]", "onEvent");
	}

	/**
	 * Every activity result that reaches this fragment is treated as a search outcome. RESULT_OK
	 * with code 10 and a web-search intent gives SpeechSearchComplete with the query. Any other
	 * request code, RESULT_CANCELED, another result code or an exception gives SpeechSearchFail
	 * with a fixed reason string.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		try {
			if (resultCode == Activity.RESULT_OK) {
				if(requestCode == SEARCH_REQUEST_CODE) {
					String action = intent.getAction();
					// An OK result whose intent has a different action reports nothing.
					if (action.equals(Intent.ACTION_WEB_SEARCH)) {
						String query = intent.getStringExtra(SearchManager.QUERY);
						if(ispeech!=null){
							ispeech.SpeechSearchComplete(query);
						}
					}
				} else {
					if (ispeech != null)
						ispeech.SpeechSearchFail("RESULT_CODE_DID_NOT_MATCH");
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if(ispeech!=null){
					ispeech.SpeechSearchFail("RESULT_CANCELED");
				} 
			} else {
				if(ispeech!=null){
					ispeech.SpeechSearchFail("RESULT_FAILED");
				} 
			}
		}catch(Exception ex){
			// A null intent or null action throws above and lands here as SEARCH_GOT_AN_EXCEPTION.
			if(ispeech!=null){
				ispeech.SpeechSearchFail("SEARCH_GOT_AN_EXCEPTION");
			} 
		}
		// The base class is called after the listener on every path, including after an exception.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
    /**
     * Called from runnables on the UI thread, and directly from onPartialResults and onEvent.
     */
    void showToastMessage(String message) {
    	Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
    }

	/**
	 * Both permission checks use this code, and onRequestPermissionsResult matches it.
	 */
	private static final int REQUEST_SPEECH_RECOGNIZER = 7719;

	/**
	 * The whole set is requested together whenever any one of them needs a rationale, or listening
	 * finds the microphone permission missing.
	 */
	private static String[] PERMISSIONS_SPEECH_RECOGNIZER = {
			Manifest.permission.INTERNET,Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO
	};

	/**
	 * Before Android M this always returns true. On M and later, a missing permission with no
	 * rationale pending still returns true; listening also asks checkAudioPermision.
	 */
	private boolean checkPermision() {
		// Stays false unless no permission is both missing and due a rationale, or the isMNC()
		// check fails.
		boolean isEligible = false;

		// A missing permission only fails the check when a rationale should be shown; then all permissions are requested.
		if (PermissionController.isMNC()) {
			// Permissions are checked in array order. The first one that is both missing and due a
			// rationale shows a toast, requests all five, and makes the method return false. For
			// example, RECORD_AUDIO denied once gives false and a new request, while RECORD_AUDIO
			// never asked for gives true.
			if (getActivity().checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
					&& getActivity().shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) {
				Log.i(TAG,
						"Displaying Text To Speech permission rationale to provide additional context.");
				Toast.makeText(getActivity(), "Internet permission is needed to use Text TO Speech.", Toast.LENGTH_SHORT).show();
				// Requesting through the fragment sends the answer to this fragment's
				// onRequestPermissionsResult; the request is asynchronous, so the current call
				// still returns false.
				requestPermissions(
						PERMISSIONS_SPEECH_RECOGNIZER,
						REQUEST_SPEECH_RECOGNIZER);
			} else if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					&& getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				Log.i(TAG,
						"Displaying READ_EXTERNAL_STORAGE permission rationale to provide additional context.");
				Toast.makeText(getActivity(), "READ_EXTERNAL_STORAGE permission is needed to use Text TO Speech.", Toast.LENGTH_SHORT).show();
				requestPermissions(
						PERMISSIONS_SPEECH_RECOGNIZER,
						REQUEST_SPEECH_RECOGNIZER);
			} else if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
					&& getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NETWORK_STATE)) {
				Log.i(TAG,
						"Displaying ACCESS_NETWORK_STATE permission rationale to provide additional context.");
				Toast.makeText(getActivity(), "ACCESS_NETWORK_STATE permission is needed to use Text TO Speech.", Toast.LENGTH_SHORT).show();
				requestPermissions(
						PERMISSIONS_SPEECH_RECOGNIZER,
						REQUEST_SPEECH_RECOGNIZER);
			} else if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					&& getActivity().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				Log.i(TAG,
						"Displaying WRITE_EXTERNAL_STORAGE permission rationale to provide additional context.");
				Toast.makeText(getActivity(), "WRITE_EXTERNAL_STORAGE permission is needed to use Text TO Speech.", Toast.LENGTH_SHORT).show();
				requestPermissions(
						PERMISSIONS_SPEECH_RECOGNIZER,
						REQUEST_SPEECH_RECOGNIZER);
			} else if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
					&& getActivity().shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
				Log.i(TAG,
						"Displaying RECORD_AUDIO permission rationale to provide additional context.");
				Toast.makeText(getActivity(), "RECORD_AUDIO permission is needed to use Text TO Speech.", Toast.LENGTH_SHORT).show();
				requestPermissions(
						PERMISSIONS_SPEECH_RECOGNIZER,
						REQUEST_SPEECH_RECOGNIZER);
			} else {
				isEligible = true;
			}
		} else {
			isEligible = true;
		}
		return isEligible;
	}

	/**
	 * Listening needs the microphone: while RECORD_AUDIO is missing, the whole set is requested,
	 * with or without a rationale, and false is returned.
	 */
	private boolean checkAudioPermision() {
		if (PermissionController.isMNC() && getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(PERMISSIONS_SPEECH_RECOGNIZER, REQUEST_SPEECH_RECOGNIZER);
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// A grant or a denial only shows a toast; the listening call that started the request is
		// not retried, so the caller has to repeat it.
		if (requestCode == REQUEST_SPEECH_RECOGNIZER) {
			Log.i(TAG, "Received response for Speech Recognizer permission request.");

			// Only the first result is checked; an interrupted request comes back with none.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.i(TAG, "Speech Recognizer permission has now been granted.");
				Toast.makeText(getActivity(), "Speech Recognizer Permission has been granted.", Toast.LENGTH_SHORT).show();

			} else {
				Log.i(TAG, "Speech Recognizer permission was NOT granted.");
				Toast.makeText(getActivity(), "Speech Recognizer Permissions were not granted.", Toast.LENGTH_SHORT).show();
			}

		} else {
			// Other request codes go to the base class.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
