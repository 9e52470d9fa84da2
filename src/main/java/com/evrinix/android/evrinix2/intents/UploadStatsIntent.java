/*
 * Collects requests to announce changed upload statistics and sends them as local broadcasts, at
 * most one burst per 500 ms window. Each notify method hands an Intent to debounce, which adds it
 * to a shared set. If more than 500 ms have passed since the last send, debounce broadcasts the
 * whole set at once and schedules a single trailing flush 500 ms later. Requests that arrive
 * inside the window only set a flag, and that flush sends them. Although it extends IntentService,
 * onHandleIntent only logs; the notify methods do the work when called on an instance built with a
 * Context.
 */
package com.evrinix.android.evrinix2.intents;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends local broadcasts about changed upload statistics, debounced.
 */

public class UploadStatsIntent extends IntentService {
    private final static String TAG = "UploadStatsIntent";

    /**
     * These are the action strings that receivers filter on, one for each kind of update.
     */
    public final static String UPLOAD_STATS_UPDATED = "com.evrinix.android.evrinix2.receivers.UPLOAD_STATS_UPDATED";
    public final static String UPLOADING_STATS_UPDATED = "com.evrinix.android.evrinix2.receivers.UPLOADING_STATS_UPDATED";
    public final static String UPLOADED_STATS_UPDATED = "com.evrinix.android.evrinix2.receivers.UPLOADED_STATS_UPDATED";
    public final static String UPLOAD_PROGRESS_UPDATED = "com.evrinix.android.evrinix2.receivers.UPLOAD_PROGRESS_UPDATED";
    public final static String WAITING_STATS_UPDATED = "com.evrinix.android.evrinix2.receivers.WAITING_STATS_UPDATED";

    private final Context context;
    /**
     * The four stats intents are reused, so repeated requests of one kind within a window collapse
     * to a single entry in the set and a single broadcast.
     */
    private final Intent uploadStatsIntent = new Intent(UPLOAD_STATS_UPDATED);
    private final Intent uploadedStatsIntent = new Intent(UPLOADED_STATS_UPDATED);
    private final Intent uploadingStatsIntent = new Intent(UPLOADING_STATS_UPDATED);
    private final Intent waitingStatsIntent = new Intent(WAITING_STATS_UPDATED);
    /**
     * Pending broadcasts, shared by callers and the timer thread. Only the synchronized debounce
     * and sendNotifications change it.
     */
    private final Set<Intent> notifiers = new HashSet<>();

    /**
     * A single Timer thread runs every trailing flush.
     */
    private final Timer debounceTimer = new Timer();
    private long lastNotification = 0;
    /**
     * Volatile because the timer task reads and clears it outside the instance lock.
     */
    private volatile boolean needsRefresh = false;

    public UploadStatsIntent(Context context) {
        super("UploadStatsIntent");
        this.context = context;
    }

    public void notifyStatsUpdated() {
        debounce(uploadStatsIntent);
    }

    public void notifyWaitingStatsUpdated() {
        debounce(waitingStatsIntent);
    }

    public void notifyUploadingStatsUpdated() {
        debounce(uploadingStatsIntent);
    }

    public void notifyUploadedStatsUpdated() {
        debounce(uploadedStatsIntent);
    }

    public void notifyProgressUpdated(String mediaPrefix, int percentComplete) {
        // A fresh Intent is made on every call. Intent keeps Object identity equality, so progress
        // updates never merge in the set: three calls within one window give three broadcasts at
        // the flush.
        Intent progressIntent = new Intent(UPLOAD_PROGRESS_UPDATED);
        progressIntent.putExtra("id", mediaPrefix);
        progressIntent.putExtra("progress", percentComplete);
        debounce(progressIntent);
    }

    /**
     * For example, a call at t=0 sends at once and schedules a flush for t=500. A call at t=200
     * only sets needsRefresh, and the flush at t=500 sends it. The flush does not move
     * lastNotification, so a call at t=520 counts as a new window and sends immediately.
     */
    synchronized private void debounce(Intent notifier) {
        notifiers.add(notifier);
        long timeDelay = 500L;
        long nowMillis = new Date().getTime();
        long timeSinceLastNotification = nowMillis - lastNotification;
        // The comparison is strict, so a call exactly 500 ms after the last send still falls
        // inside the window and waits for the flush.
        if (timeSinceLastNotification > timeDelay) {
            needsRefresh = false;
            lastNotification = nowMillis;
            sendNotifications();
            // This trailing flush sends only when requests arrived after the immediate send.
            // Otherwise it does nothing.
            debounceTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (needsRefresh) {
                        needsRefresh = false;
                        sendNotifications();
                    }
                }
            }, timeDelay);
        } else {
            needsRefresh = true;
        }
    }

    /**
     * Broadcasts every queued intent, then empties the set so each queued request goes out once.
     */
    synchronized private void sendNotifications() {
        Set<Intent> safeToIterateNotifiers = new HashSet<>(notifiers);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        for (Intent intent : safeToIterateNotifiers) {
            localBroadcastManager.sendBroadcast(intent);
        }
        notifiers.clear();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
    }
}
