/*
 * Exposes static entry points that a Unity game calls to drive speech recognition and music
 * volume, forwarding each call to one shared SpeechController fragment on the activity's UI
 * thread. The constructor stores the current Unity activity in static state, so an instance must
 * be created before any static method runs. init must then run to create and attach the
 * controller, because every method except SetDebug dereferences it. Each method posts a Runnable
 * to the UI thread and returns at once, except checkSpeechRecognizer, which blocks until the UI
 * thread produces its answer. A shared debug flag gates the toast messages and is also passed down
 * to the controller.
 */
package com.lorvimex.androidplugin.speech;

import android.app.Activity;
import android.app.FragmentManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class SpeechPlugin {
	/**
	 * Assigned only inside init's UI-thread Runnable, so it stays null until that Runnable has
	 * run.
	 */
	private static SpeechController speechController;
	private static Activity activity;
	/**
	 * Starts true, so every call shows a toast until SetDebug(0) runs.
	 */
	private static boolean isDebug = true;

	/**
	 * The instance holds no state of its own; creating it only fills the static activity that all
	 * the methods use.
	 */
	public SpeechPlugin() {
		activity = UnityPlayer.currentActivity;
	}
	
	/**
	 * Any nonzero value turns debugging on. For example, SetDebug(2) sets the flag to true and
	 * shows "enable debug 2". The flag changes when the posted Runnable runs, so Runnables already
	 * queued ahead of it still read the old value.
	 */
	public static void SetDebug(final int val)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (val == 0)
					isDebug = false;
				else {
					isDebug = true;
					Toast.makeText(activity, "[SpeechPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static void init() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The fragment is added under the tag "speechController". commit schedules the
				// transaction rather than running it right away.
				speechController = new SpeechController();
				FragmentManager fm = activity.getFragmentManager();
				fm.beginTransaction().add(speechController, "speechController").commit();

				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] init", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Returns false when the wait is interrupted or checkSupport throws, because isSupported keeps
	 * its initial false in both catch paths.
	 */
	public static boolean checkSpeechRecognizer() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] checking SpeechRecognizer...", Toast.LENGTH_SHORT).show();
			}
		});

		boolean isSupported = false;

		// Run the support check on the UI thread and wait for its result
		FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return speechController.checkSupport(isDebug);
			}
		});

		// FutureTask is a Runnable, so it can be posted to the UI thread like the other calls,
		// while get below gives the calling thread the result.
		activity.runOnUiThread(futureResult);
		try {
			// Waits with no timeout until the UI thread has run call().
			isSupported = futureResult.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return isSupported;
	}

	/**
	 * The listener is handed unchanged to the controller, which owns it from here on.
	 */
	public static void setSpeechEventListener(final ISpeech ispeech) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				speechController.setSpeechEventListener(ispeech);

				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] setSpeechEventListener", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void checkLanguageDetails() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.checkLanguageDetails();

				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] checkLanguageDetails", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * isMuteBeep travels along with the current debug flag, which is read when the Runnable runs,
	 * not when the method is called.
	 */
	public static void startListeningNoBeep(final int numberOfResults, final boolean isMuteBeep) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.startListeningNoBeep(numberOfResults, isMuteBeep, isDebug);

				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] startListening with mute beep option", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void startListening(final int numberOfResults) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.startListening(numberOfResults, isDebug);

				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] startListening", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void startListeningWithSearch(final int numberOfResults) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.startListeningWithSearch(numberOfResults, isDebug);

				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] startListeningWithSearch", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * extraLanguage is forwarded unchanged to the controller.
	 */
	public static void startListeningWithExtraLanguage(final int numberOfResults, final String extraLanguage) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.startListeningWithExtraLanguage(numberOfResults, extraLanguage, isDebug);

				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] startListeningWithExtraLanguage", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void startListeningWithHackExtraLanguage(final int numberOfResults,
			final String extraLanguage) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.startListeningWithHackExtraLanguage(numberOfResults, extraLanguage, isDebug);

				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] startListeningWithExtraLanguage", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void cancel() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.cancel();

				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] cancel", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void stopCancel() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.stopCancel();

				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] stopCancel", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void stopListening() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.stopListening();

				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] removeListener", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void destroySpeechController() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.destroySpeechController();			

				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] destroySpeechController", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
	/**
	 * The volume methods follow the same forward-then-toast pattern, but their debug toasts carry
	 * a different prefix tag.
	 */
	public static void increaseMusicVolume() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.increaseMusicVolume();			

				if (isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] increaseMusicVolume", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * val is passed through as given; any limits on it are left to the controller.
	 */
	public static void increaseMusicVolumeByValue(final int val) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.increaseMusicVolumeByValue(val);			

				if (isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] increaseMusicVolumeByValue", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void decreaseMusicVolume() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.decreaseMusicVolume();			

				if (isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] decreaseMusicVolume", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void decreaseMusicVolumeByValue(final int val) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.decreaseMusicVolumeByValue(val);			

				if (isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] decreaseMusicVolumeByValue", Toast.LENGTH_SHORT).show();
			}
		});
	}

}
