/*
 * Wraps the system AudioManager for the music stream: each step method reads the current level,
 * adds or subtracts, and passes the sum through setMusicStreamVolume.
 */
package com.lorvimex.androidplugin.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Reads and sets the music stream's volume, always kept within 0..musicMaxVol.
 */
public class AudioManagerController {
	private AudioManager audioManager;

	/**
	 * Read once in the constructor and used as the upper clamp bound.
	 */
	public int musicMaxVol;

	public AudioManagerController(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		musicMaxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public int getCurrentMusicVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void setMusicStreamVolume(int volume) {
		// With a maximum of 15 and a level of 14, increaseMusicVolumeByValue(3) asks for 17 and
		// sets 15; flags 0 shows no volume panel.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(volume, musicMaxVol)), 0);
	}

	public void increaseMusicVolume() {
		increaseMusicVolumeByValue(1);
	}

	public void decreaseMusicVolume() {
		decreaseMusicVolumeByValue(1);
	}

	public void increaseMusicVolumeByValue(int steps) {
		setMusicStreamVolume(getCurrentMusicVolume() + steps);
	}

	public void decreaseMusicVolumeByValue(int steps) {
		setMusicStreamVolume(getCurrentMusicVolume() - steps);
	}
}
