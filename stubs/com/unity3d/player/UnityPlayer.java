// Plain stand-in for the Unity host's UnityPlayer: holds only the field the plug-in reads. The real
// class comes with Unity, which sets currentActivity to the game's Activity; it is not in the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/**
	 * Stays null until a test assigns it.
	 */
	public static Activity currentActivity;
}
