/*
 * Callbacks a speech controller reports to its host: recognition stages and results as strings,
 * error codes, supported languages and web-search outcomes.
 */
package com.lorvimex.androidplugin.speech;

public interface ISpeech {
	public void ReadyForSpeech(String message);
	public void BeginningOfSpeech(String message);
	public void EndOfSpeech(String message);
	public void Results(String message);
	public void Error(int error);
	public void ShowExtraSupportedLanguage(String languages);
	public void SpeechSearchComplete(String message);
	public void SpeechSearchFail(String message);
}
