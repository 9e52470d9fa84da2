/*
 * Starts and stops the app's background work: a media-monitor service for the "Work" role and four
 * WorkManager jobs. Each job is enqueued under a fixed unique name with the KEEP policy, so while
 * a job of that name is pending or running, a new request is dropped. startAllWorkersAndServices
 * checks the role before starting the monitor and then enqueues the found, resize, upload and
 * free-space jobs. Both upload starters share one unique name; only startUploadMediaWorker waits
 * for a network.
 */
package com.evrinix.android.evrinix2.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.services.MonitorMediaService;
import com.evrinix.android.evrinix2.workers.FoundMediaWorker;
import com.evrinix.android.evrinix2.workers.ManageFreeSpaceWorker;
import com.evrinix.android.evrinix2.workers.ResizeMediaWorker;
import com.evrinix.android.evrinix2.workers.UploadMediaWorker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class WorkerUtils {
    private static final String TAG = "WorkerUtils";

    /**
     * Matches by full class name against the running-service list; from API 26 that list holds
     * only this app's own services, which is all this check needs.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void startAllWorkersAndServices(Context context) {
        Evrinix2 evrinix2 = (Evrinix2) context.getApplicationContext();
        // Only the "Work" role runs the monitor service; every role gets the workers.
        if ("Work".equals(evrinix2.getUserPreferences().getDeviceRole())) {
            startMonitorMediaService(context);
        }

        startAllWorkers(context);
    }

    public static void startAllWorkers(Context context) {

        startFoundMediaWorker(context);
        startResizeMediaWorker(context);
        startUploadMediaWorker(context);
        startManageFreeSpaceWorker(context);
    }

    /**
     * Skips a service that is already running, so repeated calls neither restart it nor replace
     * its "monitorSince" extra.
     */
    public static void startMonitorMediaService(Context context) {
        if (!isMyServiceRunning(MonitorMediaService.class, context)) {
            Log.d(TAG, "starting MonitorMediaService");
            Intent intent = new Intent(context, MonitorMediaService.class);

            intent.putExtra("monitorSince", monitorSince(context));

            // From API 26 a background start must go through startForegroundService, and the
            // service then has to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            Log.d(TAG, "NOT starting MonitorMediaService since it's already running");
        }
    }

    /** The monitoring start as the notification shows it, for example "Dec 17, 8:00 AM". */
    public static String monitorSince(Context context) {
        Evrinix2 evrinix2 = (Evrinix2) context.getApplicationContext();
        // Uses the default locale so the month name and AM/PM match the device language.
        return new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault())
                .format(new Date(evrinix2.getInternalPreferences().monitorDefaultMediaSince()));
    }

    public static void stopMonitorMediaService(Context context) {
        // Built on the application context so it can be called from an activity, a worker or
        // sign-out alike.
        Intent i = new Intent(context.getApplicationContext(), MonitorMediaService.class);
        i.setAction(MonitorMediaService.ACTION_STOP_SERVICE);
        context.getApplicationContext().stopService(i);
    }

    public static void startFoundMediaWorker(Context context) {
        OneTimeWorkRequest foundMediaRequest = new OneTimeWorkRequest.Builder(FoundMediaWorker.class)
                .build();
        // KEEP leaves a queued or running found-media job in place and discards this request.
        WorkManager.getInstance(context).enqueueUniqueWork("FoundMediaWorker", ExistingWorkPolicy.KEEP, foundMediaRequest);
    }

    public static void startManageFreeSpaceWorker(Context context) {
        // With KEEP, an existing hourly schedule is kept as it is, so a changed interval or
        // request does not replace one that is already enqueued.
        PeriodicWorkRequest manageFreeSpaceRequest = new PeriodicWorkRequest.Builder(ManageFreeSpaceWorker.class, 1, TimeUnit.HOURS)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("ManageFreeSpaceWorker", ExistingPeriodicWorkPolicy.KEEP, manageFreeSpaceRequest);
    }

    public static void startResizeMediaWorker(Context context) {
        // Expiry runs before the capture time is updated, so it measures the gap since the
        // previous capture; in the reverse order the gap would be near zero and tags would not
        // expire.
        Util.expireTags(context);
        Evrinix2 evrinix2 = (Evrinix2) context.getApplicationContext();
        evrinix2.getInternalPreferences().updateLastMediaCaptured();

        OneTimeWorkRequest resizeMediaRequest = new OneTimeWorkRequest.Builder(ResizeMediaWorker.class)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("ResizeMediaWorker", ExistingWorkPolicy.KEEP, resizeMediaRequest);
    }

    public static void startUploadMediaWorker(Context context) {

        // The upload job waits until some network is connected; no Wi-Fi requirement is set here.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest uploadMediaRequest = new OneTimeWorkRequest.Builder(UploadMediaWorker.class)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("UploadMediaWorker", ExistingWorkPolicy.KEEP, uploadMediaRequest);
    }

    public static void startUploadMediaWorkerNow(Context context) {
        // No network constraint, but the same unique name and KEEP policy, so this request is
        // dropped when an upload job is already queued or running.
        OneTimeWorkRequest uploadMediaRequest = new OneTimeWorkRequest.Builder(UploadMediaWorker.class)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("UploadMediaWorker", ExistingWorkPolicy.KEEP, uploadMediaRequest);
    }
}
