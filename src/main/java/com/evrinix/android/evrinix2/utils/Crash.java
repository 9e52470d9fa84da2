/*
 * Writes exceptions to the local log and sends them to Firebase Crashlytics as non-fatal reports,
 * without rethrowing them.
 */
package com.evrinix.android.evrinix2.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crash {
    private static final String TAG = "Crash";

    public static void report(Exception e) {
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * The message goes to logcat and into the Crashlytics log first, so it is attached to the
     * report recorded next.
     */
    public static void reportWithMessage(Exception e, String message) {
        Log.d(TAG, message);
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().log(message);
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
