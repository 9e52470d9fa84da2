/*
 * Runs one pass of the first stage of the media pipeline and returns success on every path.
 * Signed-out devices skip the pass entirely. For the Work role it gathers candidates from the
 * MediaStore collection and the input URIs and copies the eligible ones into found. Then, for any
 * role, it tags the found folder file by file, moving each through the tagging folder to tagged or
 * back to found and keeping the media row's status in step. Afterwards it starts the resize worker
 * and refreshes the waiting count.
 */
package com.evrinix.android.evrinix2.workers;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.models.Media;
import com.evrinix.android.evrinix2.models.MediaCollection;
import com.evrinix.android.evrinix2.models.MediaInterface.StatusType;
import com.evrinix.android.evrinix2.utils.Crash;
import com.evrinix.android.evrinix2.utils.FileUtils;
import com.evrinix.android.evrinix2.utils.Notifications;
import com.evrinix.android.evrinix2.utils.UploadStats;
import com.evrinix.android.evrinix2.utils.WorkerUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * For the Work role, copies new photos and videos from the MediaStore (added since monitoring
 * began, or at the URIs given under "IMAGE_URIS") into the found folder. Then tags everything in
 * the found folder, imports included, and moves it to tagged for the resize worker.
 */
public class FoundMediaWorker extends Worker {
    private static final String TAG = "FoundMediaWorker";
    private final Evrinix2 app;

    public FoundMediaWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        app = (Evrinix2) context.getApplicationContext();
    }

    @Override
    public Result doWork() {
        Log.d(TAG, "doWork");

        // Returns success rather than failure so that WorkManager does not retry the run while the
        // user is signed out.
        if (!app.getApiManager().isLoggedIn()) {
            Log.d(TAG, "User not logged in, skip finding media");
            return Result.success();
        }

        // Comparing from the constant keeps a null role from throwing. Other roles skip the
        // MediaStore scan but still tag whatever is already in found.
        if ("Work".equals(app.getUserPreferences().getDeviceRole())) {
            findNewMedia();
        }
        tagFoundMedia();

        // Runs even when nothing was tagged in this pass.
        WorkerUtils.startResizeMediaWorker(app);
        new UploadStats(app).waitingUpdated();

        return Result.success();
    }

    @Override
    public void onStopped() {
        // Removes the progress notification if the worker is stopped while it is in the
        // foreground.
        Notifications.hideNotification(app, Notifications.FOUND_MEDIA_NOTIFICATION_ID);
    }

    private ForegroundInfo createForegroundInfo() {
        Notification notification = Notifications.buildProgressNotification(getApplicationContext(), "Preparing new media", R.drawable.logo_f_square);

        return new ForegroundInfo(Notifications.FOUND_MEDIA_NOTIFICATION_ID, notification);
    }

    private void findNewMedia() {
        // by URI: the URIs given are usually among the collection's
        Map<String, Media> media = new LinkedHashMap<>();
        // Insertion order keeps the collection's order, and putIfAbsent keeps its Media objects. A
        // collection of a and b with input b and c yields a, b, c, where b is the collection's
        // entry.
        for (Media item : MediaCollection.since(app.getInternalPreferences().monitorMediaSinceDate(), app).getMedia()) {
            media.put(item.uri.toString(), item);
        }
        String[] uris = getInputData().getStringArray("IMAGE_URIS");
        if (uris != null) {
            for (String uri : uris) {
                media.putIfAbsent(uri, new Media(Uri.parse(uri), app));
            }
        }
        for (Media item : media.values()) {
            // A candidate must be a photo or video, pass shouldBeUploaded and still have a file on
            // disk; all others are left alone.
            if ((item.isImage() || item.isVideo()) && item.shouldBeUploaded()
                    && item.file() != null && item.file().exists()) {
                item.copyToFound();
            }
        }
        Media.clearOldMediaFromTable(app);
    }

    private void tagFoundMedia() {
        // listFiles returns null when the folder is missing or cannot be read.
        File[] found = new File(app.getUtil().getFoundFolder()).listFiles(FileUtils.photoOrVideoFilter);
        if (found == null || found.length == 0) {
            return;
        }
        // The worker enters the foreground only when there are files to tag, so empty runs show no
        // notification.
        setForegroundAsync(createForegroundInfo());

        for (File file : found) {
            File tagging = new File(app.getUtil().getTaggingFolder(), file.getName());
            // When the rename fails, the file stays in found for the next run.
            if (!file.renameTo(tagging)) {
                continue;
            }
            Media.updateAppPathAndStatus(file.getName(), StatusType.TAGGING, app);
            boolean tagged = false;
            // An IOException leaves tagged false, so the file goes back to found like any untagged
            // one.
            try {
                tagged = app.getMetadata().applyMetadata(tagging);
            } catch (IOException e) {
                Crash.reportWithMessage(e, "Tagging " + file.getName() + " failed");
            }
            // without a location and camera the file waits in found until they are chosen
            if (tagged) {
                FileUtils.move(tagging, app.getUtil().getTaggedFolder() + File.separator + file.getName());
                Media.updateAppPathAndStatus(file.getName(), StatusType.TAGGED, app);
            } else {
                // file still holds the original path in found, so this returns the file to where
                // it was.
                FileUtils.move(tagging, file.getPath());
                Media.updateAppPathAndStatus(file.getName(), StatusType.FOUND, app);
            }
        }
    }
}
