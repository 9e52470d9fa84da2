/*
 * Keeps the power saving warning in step with the device's power save mode. Each broadcast, or a
 * direct call to checkPowerSaving, reads the current mode and, after a 100 ms delay on a handler,
 * shows or hides the warning.
 */
package com.evrinix.android.evrinix2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.evrinix.android.evrinix2.utils.Notifications;

public class PowerSaveModeChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "PowerSaveModeChanged";

    /**
     * Handler() with no arguments binds to the Looper of the creating thread, so the receiver must
     * be built on a thread that has one.
     */
    private final Handler handler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        checkPowerSaving(context);
    }

    public void checkPowerSaving(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        if (powerManager.isPowerSaveMode()) {
            handler.postDelayed(() -> {
                Log.d(TAG, "Showing power saving warning");
                Notifications.showPowerSavingWarning(context);
            }, 100);
        }
        else {
            handler.postDelayed(() -> {
                Log.d(TAG, "hiding power saving warning");
                Notifications.hideNotification(context, Notifications.POWERSAVE_NOTIFICATION_ID);
            }, 100);
        }
    }
}
