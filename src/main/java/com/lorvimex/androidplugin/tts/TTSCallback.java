package com.lorvimex.androidplugin.tts;

/**
 * Callbacks a host receives from TextToSpeechController; Init and onSetLocale pass 1 for success
 * and 0 for failure, the speech calls pass the utterance id.
 */
public interface TTSCallback {
	public void Init(int status);
	public void onStartSpeech(String utteranceId);
	public void onDoneSpeech(String utteranceId);
	public void onErrorSpeech(String utteranceId);
	public void onGetLocaleCountry(String localeCountries);
	public void onSetLocale(int status);
}
