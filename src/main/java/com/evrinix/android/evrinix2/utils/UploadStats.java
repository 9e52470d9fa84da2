package com.evrinix.android.evrinix2.utils;

import android.content.Context;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.intents.UploadStatsIntent;

import java.io.File;

/**
 * Counts the media waiting and uploading, and tells the screens when those counts or the upload
 * progress change. All instances share one UploadStatsIntent, so its debounce covers every sender.
 */
public class UploadStats {
    private static UploadStatsIntent uploadStatsIntent;

    private final Evrinix2 app;

    public UploadStats(Context context) {
        app = (Evrinix2) context.getApplicationContext();
    }

    private static synchronized UploadStatsIntent notifier(Context context) {
        if (uploadStatsIntent == null) {
            uploadStatsIntent = new UploadStatsIntent(context);
        }
        return uploadStatsIntent;
    }

    /** Photos and videos anywhere under the waiting folder. */
    public int getWaiting() {
        return FileUtils.getNumFilesInFolder(new File(app.getUtil().getWaitingFolder()));
    }

    public int getUploading() {
        return FileUtils.getNumFilesInFolder(new File(app.getUtil().getUploadingFolder()));
    }

    public int getUploadedToday() {
        return app.getInternalPreferences().getUploadedToday();
    }

    public void waitingUpdated() {
        notifier(app).notifyWaitingStatsUpdated();
    }

    public void uploadingUpdated() {
        notifier(app).notifyUploadingStatsUpdated();
    }

    public void uploadedUpdated() {
        notifier(app).notifyUploadedStatsUpdated();
    }

    /** id is the uploading file's name, as the History rows know it. */
    public void uploadProgressUpdated(String id, int percentComplete) {
        notifier(app).notifyProgressUpdated(id, percentComplete);
    }
}
