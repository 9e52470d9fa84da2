/*
 * Walks each day folder under uploaded and removes every photo or video last modified before the
 * cutoff from the internal preferences, together with all its versions. It then deletes the day
 * folders left empty. The worker enters the foreground only at its first removal and always
 * reports success.
 */
package com.evrinix.android.evrinix2.workers;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.utils.FileUtils;
import com.evrinix.android.evrinix2.utils.Notifications;

import java.io.File;
import java.util.List;

/**
 * Hourly: removes uploaded media older than the seven days the app keeps, with every version and
 * the metadata of each, and the day folders left empty.
 */
public class ManageFreeSpaceWorker extends Worker {
    private static final String TAG = "ManageFreeSpaceWorker";
    private final Evrinix2 app;

    public ManageFreeSpaceWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        app = (Evrinix2) context.getApplicationContext();
    }

    @Override
    public Result doWork() {
        // The cutoff is in epoch milliseconds, the same unit as File.lastModified.
        long oldest = app.getInternalPreferences().minMonitoringDate();
        File[] days = new File(app.getUtil().getUploadedFolder()).listFiles(File::isDirectory);
        // listFiles gives null when uploaded does not exist or cannot be read; there is nothing to
        // free then.
        if (days == null) {
            return Result.success();
        }
        // Set at the first removal, so the notification is raised once, and not at all when
        // nothing is old enough.
        boolean foreground = false;
        for (File day : days) {
            List<File> files = FileUtils.walk(day, FileUtils.photoOrVideoFilter);
            for (File file : files) {
                // Only files strictly older are removed; a file modified exactly at the cutoff
                // stays.
                if (file.lastModified() < oldest) {
                    if (!foreground) {
                        setForegroundAsync(createForegroundInfo());
                        foreground = true;
                    }
                    Log.d(TAG, "Removing " + file.getName());
                    app.getUtil().deleteAllVersionsOf(file);
                }
            }
            // list() counts every entry, including non-media files and subfolders, so a day folder
            // that holds anything else survives.
            String[] left = day.list();
            if (left != null && left.length == 0) {
                //noinspection ResultOfMethodCallIgnored
                day.delete();
            }
        }
        return Result.success();
    }

    @Override
    public void onStopped() {
        Notifications.hideNotification(app, Notifications.FREE_SPACE_NOTIFICATION_ID);
    }

    private ForegroundInfo createForegroundInfo() {
        Notification notification = Notifications.buildProgressNotification(getApplicationContext(), "Freeing space", R.drawable.notification_cloud_off);

        return new ForegroundInfo(Notifications.FREE_SPACE_NOTIFICATION_ID, notification);
    }
}
