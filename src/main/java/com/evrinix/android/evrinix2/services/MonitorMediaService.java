/*
 * Foreground service that watches the image and video tables of the media store for changes. Each
 * start command replaces the shared MediaCreationObserver and shows the monitoring notification
 * through startForeground. It then registers the observer on the external and internal image and
 * video URIs, checks battery optimization and re-creates the power save receiver. onDestroy undoes
 * these registrations and clears the related notifications. The observer and receiver are static,
 * so they outlive a single service instance, and each is unregistered before it is replaced.
 */
package com.evrinix.android.evrinix2.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import com.evrinix.android.evrinix2.observers.MediaCreationObserver;
import com.evrinix.android.evrinix2.receivers.PowerSaveModeChangedReceiver;
import com.evrinix.android.evrinix2.utils.Notifications;
import com.evrinix.android.evrinix2.utils.Util;
import com.evrinix.android.evrinix2.utils.WorkerUtils;

public class MonitorMediaService extends Service {
    public static final String ACTION_STOP_SERVICE = "android.intent.action.evrinix2.STOP_SERVICE";

    private static final String TAG = "MediaMonitorService";

    /**
     * Static so that a later start command, or a later instance, can find and unregister the
     * observer that an earlier one registered.
     */
    private static MediaCreationObserver defaultMediaCreationObserver;
    private static PowerSaveModeChangedReceiver powerSaveModeChangedReceiver;

    /**
     * Passed to the monitoring notification; it comes from the start intent's monitorSince extra,
     * or from WorkerUtils when there is no intent.
     */
    private String monitorSince;

    public MonitorMediaService() {
        Log.d(TAG, "MonitorMediaService()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // A restart after the system killed the service brings no intent; the start time is then
        // read again.
        monitorSince = intent != null ? intent.getStringExtra("monitorSince") : WorkerUtils.monitorSince(this);
        // Unregistering the old observer first keeps repeated start commands from leaving several
        // observers registered, each enqueuing work on every change.
        if (defaultMediaCreationObserver == null) {
            defaultMediaCreationObserver = new MediaCreationObserver(getApplicationContext());
        }
        else {
            unregisterDefaultMediaCreationObserver();
            defaultMediaCreationObserver = new MediaCreationObserver(getApplicationContext());
        }

        ContentResolver contentResolver = getApplicationContext().getContentResolver();

        // Ongoing monitoring notification keeps the service in the foreground
        startForeground(Notifications.MONITOR_NOTIFICATION_ID, Notifications.buildMonitoringNotification(getApplicationContext(), monitorSince));

        // notifyForDescendants is true, so changes to single item URIs below each table also reach
        // the observer.
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, defaultMediaCreationObserver);
        contentResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, defaultMediaCreationObserver);
        contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, defaultMediaCreationObserver);
        contentResolver.registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true, defaultMediaCreationObserver);
        Util.checkBatteryOptimization(this);
        initializePowerSaveModeChangedReceiver();

        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent case handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start the service.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        if (defaultMediaCreationObserver != null && getApplicationContext().getContentResolver() != null) {
            unregisterDefaultMediaCreationObserver();
        }
        if (powerSaveModeChangedReceiver != null) {
            unregisterPowerSaveModeChangedReceiver();
        }

        // The monitoring notification passed to startForeground; the battery optimization and
        // power saving warnings are cleared as well.
        Notifications.hideNotification(getApplicationContext(), Notifications.MONITOR_NOTIFICATION_ID);
        Notifications.hideNotification(getApplicationContext(), Notifications.BATTERY_OPTIMIZATION_NOTIFICATION_ID);
        Notifications.hideNotification(getApplicationContext(), Notifications.POWERSAVE_NOTIFICATION_ID);
    }

    public void unregisterDefaultMediaCreationObserver() {
        Log.d(TAG, "unregisterDefaultMediaCreationObserver()");
        // Clearing the field makes onStartCommand and onDestroy treat the observer as gone, so
        // they do not unregister it a second time.
        getApplicationContext().getContentResolver().unregisterContentObserver(defaultMediaCreationObserver);
        defaultMediaCreationObserver = null;
    }

    public void initializePowerSaveModeChangedReceiver() {
        // Without this step each start command would stack another receiver, and the warning would
        // be shown or hidden once per copy.
        if (powerSaveModeChangedReceiver != null) {
            unregisterPowerSaveModeChangedReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // Built here, in onStartCommand on the main thread, which gives the receiver's Handler a
        // Looper.
        powerSaveModeChangedReceiver = new PowerSaveModeChangedReceiver();
        registerReceiver(powerSaveModeChangedReceiver, filter);
    }

    public void unregisterPowerSaveModeChangedReceiver() {
        unregisterReceiver(powerSaveModeChangedReceiver);
        powerSaveModeChangedReceiver = null;
    }
}
