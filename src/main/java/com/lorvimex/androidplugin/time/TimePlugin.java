package com.lorvimex.androidplugin.time;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Exposes TimeController's readings as static methods for the Unity player to call. Each one shows
 * an optional debug toast and then gets its value by running the TimeController call on the
 * activity's UI thread and blocking until that call finishes. The constructor must run before any
 * static method, because it sets the shared static activity and controller that every method
 * dereferences; a later construction replaces both for all callers. isDebug is shared as well and
 * is read and written on the UI thread.
 */
public class TimePlugin {
    private static TimeController timeController;
    private static Activity activity;
    /**
     * Starts true, so toasts show until SetDebug(0) has run.
     */
    private static boolean isDebug = true;

    public TimePlugin() {
        // UnityPlayer.currentActivity must already be set when this runs; the static methods use
        // this reference for toasts and for runOnUiThread.
        activity = UnityPlayer.currentActivity;

        timeController = new TimeController(activity);
    }

    /**
     * The flag is changed inside a posted runnable, so work queued on the UI thread before it
     * still sees the old value. 0 turns toasts off, and any other value, negative included, turns
     * them on and shows the value.
     */
    public static void SetDebug(final int val) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (val == 0) {
                    isDebug = false;
                }
                else {
                    isDebug = true;
                    Toast.makeText(activity, "[TimePlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static String getTime() {
        // Posted before the FutureTask, so on the UI thread the toast is queued ahead of the time
        // read.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebug) Toast.makeText(activity, "[TimePlugin] getting time...", Toast.LENGTH_SHORT).show();
            }
        });

        FutureTask<String> futureResult;
        String timeNow = "";

        // The FutureTask carries the UI-thread result back to the caller: its run() on the UI
        // thread stores getTime's value or exception, and get() below waits for it.
        futureResult = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return timeController.getTime();
            }
        });

        // If the caller is already on the UI thread, runOnUiThread runs the task at once, so get()
        // does not wait on a queue that this same thread would have to drain.
        activity.runOnUiThread(futureResult);

        // An interrupt, or an exception thrown by TimeController, is printed and swallowed, so the
        // caller receives the initial "" instead.
        try {
            timeNow = futureResult.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return timeNow;
    }

    /**
     * Same post-then-block sequence as getTime, returning the 12-hour field as text, "0" through
     * "11".
     */
    public static String getHour() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebug) Toast.makeText(activity, "[TimePlugin] get Hour...", Toast.LENGTH_SHORT).show();
            }
        });

        FutureTask<String> futureResult;
        String hour = "";

        futureResult = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return timeController.getHour();
            }
        });

        activity.runOnUiThread(futureResult);

        try {
            hour = futureResult.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return hour;
    }

    public static int getIntHour() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebug) Toast.makeText(activity, "[TimePlugin] get int Hour...", Toast.LENGTH_SHORT).show();
            }
        });

        FutureTask<Integer> futureResult;
        // 1 is returned only when get() is interrupted or the task fails; a successful read gives
        // 0 to 11.
        int hour = 1;

        // The Callable returns an Integer, which get() hands back and auto-unboxing turns into the
        // int hour.
        futureResult = new FutureTask<Integer>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return timeController.getIntHour();
            }
        });

        activity.runOnUiThread(futureResult);

        try {
            hour = futureResult.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return hour;
    }

    /**
     * Returns "0" to "59" with no padding, or "" on failure.
     */
    public static String getMinute() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebug) Toast.makeText(activity, "[TimePlugin] get Minute...", Toast.LENGTH_SHORT).show();
            }
        });

        FutureTask<String> futureResult;
        String minute = "";

        futureResult = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return timeController.getMinute();
            }
        });

        activity.runOnUiThread(futureResult);

        try {
            minute = futureResult.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return minute;
    }

    /**
     * Same blocking pattern, returning the minute as an int.
     */
    public static int getIntMinute() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebug) Toast.makeText(activity, "[TimePlugin] get int minute...", Toast.LENGTH_SHORT).show();
            }
        });

        FutureTask<Integer> futureResult;
        // Returned only if the read fails; a successful read gives 0 to 59.
        int min = 1;

        futureResult = new FutureTask<Integer>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return timeController.getIntMinute();
            }
        });

        activity.runOnUiThread(futureResult);

        try {
            min = futureResult.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return min;
    }

    /**
     * Same sequence for the second of the minute: "0" to "59", or "" on failure.
     */
    public static String getSecond() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebug) Toast.makeText(activity, "[TimePlugin] get second...", Toast.LENGTH_SHORT).show();
            }
        });

        FutureTask<String> futureResult;
        String second = "";

        futureResult = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return timeController.getSecond();
            }
        });

        activity.runOnUiThread(futureResult);

        try {
            second = futureResult.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return second;
    }

    /**
     * Reads TimeController.getIntSecond and returns 0 to 59, or 1 if the read fails.
     */
    public static int getIntSec() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebug) Toast.makeText(activity, "[TimePlugin] get int sec...", Toast.LENGTH_SHORT).show();
            }
        });

        FutureTask<Integer> futureResult;
        int sec = 1;

        futureResult = new FutureTask<Integer>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return timeController.getIntSecond();
            }
        });

        activity.runOnUiThread(futureResult);

        try {
            sec = futureResult.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return sec;
    }

    /**
     * Returns "AM" or "PM", or "" if the read fails.
     */
    public static String getAmOrPm() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebug) Toast.makeText(activity, "[TimePlugin] get am or pm...", Toast.LENGTH_SHORT).show();
            }
        });

        FutureTask<String> futureResult;
        String amOrPm = "";

        futureResult = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return timeController.getAmOrPm();
            }
        });

        activity.runOnUiThread(futureResult);

        try {
            amOrPm = futureResult.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return amOrPm;
    }

    /**
     * Returns Calendar.AM (0) or Calendar.PM (1) from TimeController; on failure it returns the
     * initial 1, the same value as PM.
     */
    public static int getIntAmOrPm() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebug) Toast.makeText(activity, "[TimePlugin] get int Hour...", Toast.LENGTH_SHORT).show();
            }
        });

        FutureTask<Integer> futureResult;
        int amOrPm = 1;

        futureResult = new FutureTask<Integer>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return timeController.getIntAmOrPm();
            }
        });

        activity.runOnUiThread(futureResult);

        try {
            amOrPm = futureResult.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return amOrPm;
    }
}
