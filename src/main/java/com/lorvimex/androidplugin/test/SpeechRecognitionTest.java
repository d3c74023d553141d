package com.lorvimex.androidplugin.test;

import android.app.Activity;
import android.app.FragmentManager;

import com.lorvimex.androidplugin.speech.ISpeech;
import com.lorvimex.androidplugin.speech.SpeechController;
import com.lorvimex.androidplugin.tts.TextToSpeechController;

public class SpeechRecognitionTest implements ISpeech {

    private Activity activity;
    private SpeechController speechController;
    private TextToSpeechController textToSpeechController;

    public SpeechRecognitionTest(Activity activity) {
        this.activity = activity;

        FragmentManager fm = this.activity.getFragmentManager();

        this.textToSpeechController = new TextToSpeechController();
        // Both controllers are added as tagged fragments in separate transactions; each commit is
        // asynchronous, so the pending transactions are run before the listener's permission check
        // needs the activity.
        fm.beginTransaction().add(this.textToSpeechController, "textToSpeechController").commit();

        this.speechController = new SpeechController();
        fm.beginTransaction().add(this.speechController, "speechController").commit();
        fm.executePendingTransactions();
        // Registering this object routes the recognizer callbacks below to it; only Results acts
        // on them.
        this.speechController.setSpeechEventListener(this);
    }

    public void startListeningNoBeep() {
        this.speechController.startListeningNoBeep(5,true,true);
    }

    public void startListening() {
        this.speechController.startListening(5, true);
    }

    public void getAvailableLocale() {
        if (this.textToSpeechController.checkTTSActivity()) {
            this.textToSpeechController.getAvailableLocale();
        }
    }

    public void setVolume() {
        // Raises the music stream volume by the value 50.
        this.textToSpeechController.increaseMusicVolumeByValue(50);
    }

    @Override
    public void ReadyForSpeech(String val) {

    }

    @Override
    public void BeginningOfSpeech(String val) {

    }

    @Override
    public void EndOfSpeech(String val) {

    }

    @Override
    public void Error(int val) {

    }

    /**
     * Results arrive as a comma-separated string, and only the first entry is spoken back through
     * text-to-speech.
     */
    @Override
    public void Results(String val) {
        // Speech is skipped unless the text-to-speech controller exists and its check passes.
        if (this.textToSpeechController != null && this.textToSpeechController.checkTTSActivity()) {
            // split always returns at least one element for a non-null string, so words[0]
            // exists even without a comma; a null val would throw here.
            String[] words = val.split(",");
            this.textToSpeechController.speak(words[0], "textToSpeechTest");
        }
    }

    @Override
    public void ShowExtraSupportedLanguage(String val) {

    }

    @Override
    public void SpeechSearchComplete(String val) {

    }

    @Override
    public void SpeechSearchFail(String val) {

    }
}
