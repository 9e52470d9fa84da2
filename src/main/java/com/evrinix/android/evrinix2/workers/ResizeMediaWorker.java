/*
 * Moves photos and videos through a chain of folders so that they are ready to upload, and updates
 * media status and upload counts along the way. Each tagged photo gets a thumbnail written to the
 * thumbnail folder and then moves to the resizing folder. Photos in the resizing folder are
 * written at a reduced resolution into the processed folder. Tagged videos are trimmed and moved
 * to the processed folder one at a time. resizeMedia keeps choosing the next kind of work until no
 * files are left or nothing changes between passes, and each batch enqueues the upload worker so
 * uploading can start before all resizing is done.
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
import com.evrinix.android.evrinix2.db.entities.LocationEntity;
import com.evrinix.android.evrinix2.models.Media;
import com.evrinix.android.evrinix2.models.MediaInterface;
import com.evrinix.android.evrinix2.utils.Crash;
import com.evrinix.android.evrinix2.utils.FileUtils;
import com.evrinix.android.evrinix2.utils.Notifications;
import com.evrinix.android.evrinix2.utils.PhotoResizer;
import com.evrinix.android.evrinix2.utils.TrimVideoUtils;
import com.evrinix.android.evrinix2.utils.UploadStats;
import com.evrinix.android.evrinix2.utils.WorkerUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class ResizeMediaWorker extends Worker {
    private static final String TAG = "ResizeMedia";
    private static final double THUMB_MP = 1.0;
    private final File taggedFolder;
    private final File resizingFolder;
    private final File processingFolder;
    private final File processedFolder;
    private final File thumbnailFolder;
    /**
     * Static, so every instance of this worker sees the same flag; when it is set, resizeMedia
     * clears it and runs a whole further sweep.
     */
    private static boolean needsAnotherPass = false;
    /**
     * Set in doWork before resizeMedia runs; processFullSize reads the photo resolution from it,
     * so it must not be null by then.
     */
    private LocationEntity currentLocation;
    private UploadStats uploadStats;
    private Evrinix2 app;

    /**
     * The folders are resolved once here, but the filters below compare against fresh path strings
     * from app.getUtil().
     */
    public ResizeMediaWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        app = (Evrinix2) context.getApplicationContext();
        taggedFolder = new File(app.getUtil().getTaggedFolder());
        resizingFolder = new File(app.getUtil().getResizingFolder());
        processingFolder = new File(app.getUtil().getProcessingFolder());
        processedFolder = new File(app.getUtil().getProcessedFolder());
        thumbnailFolder = new File(app.getUtil().getThumbnailFolder());
    }


    @Override
    public Result doWork() {
        Log.d(TAG, "doWork");

        // Created on first use; a worker instance can be run more than once, and this keeps the
        // first instance.
        if (uploadStats == null) {
            uploadStats = new UploadStats(app);
        }

        // The location is looked up by the id stored in user preferences; with no match the work
        // ends as a success, so WorkManager does not retry it.
        currentLocation = app.getDatabase().locationDao().x_findById(app.getUserPreferences().getLocationId());
        if (currentLocation == null) {
            Log.d(TAG, "No location set, skip processing");
            return Result.success();
        }

        if (!app.getApiManager().isLoggedIn()) {
            Log.d(TAG, "User not logged in, skip uploading");
            return Result.success();
        }

        // Unique work kept while running: a file still in processing is left from an interrupted pass.
        app.getUtil().checkStuckProcessingMedia();
        app.getUtil().checkCorruptWaitingMedia();
        resizeMedia();

        // Success is returned even when single files failed; those files stay in their folders for
        // the next run.
        return Result.success();
    }


    @Override
    public void onStopped() {
        Log.d(TAG, "onStopJob");
        // The id of the ForegroundInfo built in createForegroundInfo, so this removes that
        // progress notification.
        Notifications.hideNotification(app, Notifications.RESIZE_MEDIA_NOTIFICATION_ID);
    }

    //Create ForegroundInfo to show Notification for work progress
    private ForegroundInfo createForegroundInfo() {
        // The notification and its id are paired here so that onStopped can remove it by the same
        // id.
        Notification notification = Notifications.buildProgressNotification(getApplicationContext(), "Processing media for upload", R.drawable.ic_photo_size);

        return new ForegroundInfo(Notifications.RESIZE_MEDIA_NOTIFICATION_ID, notification);
    }

    /**
     * Enqueues the upload worker and then refreshes the waiting count; every batch calls this, so
     * uploads can run while later batches are still being resized.
     */
    private void updateAndUpload() {
        WorkerUtils.startUploadMediaWorker(getApplicationContext());

        uploadStats.waitingUpdated();
    }

    /**
     * listFiles passes the directory being listed as dir, so a file is accepted only when that
     * directory's absolute path equals the configured tagged folder string, and its extension is a
     * video type.
     */
    private final FilenameFilter videoFilter = (dir, name) ->
            app.getUtil().getTaggedFolder().equals(dir.getAbsolutePath())
                    && FileUtils.isVideoFileExtension(name);

    private final FilenameFilter photoFilter = (dir, name) ->
            app.getUtil().getTaggedFolder().equals(dir.getAbsolutePath())
                    && FileUtils.isPhotoFileExtension(name);

    /**
     * The photos that have already been given a thumbnail; processThumbnails moves them into the
     * resizing folder, so this filter sees them only after that step.
     */
    private final FilenameFilter resizingPhotoFilter = (dir, name) ->
            app.getUtil().getResizingFolder().equals(dir.getAbsolutePath())
                    && FileUtils.isPhotoFileExtension(name);


    /**
     * Chooses one kind of work per loop step: thumbnails first, then full-size photos, then a
     * single video. It lists the three folders again after each step.
     */
    private void resizeMedia() {
        File[] thumbnails = taggedFolder.listFiles(photoFilter);
        File[] photos = resizingFolder.listFiles(resizingPhotoFilter);
        File[] videos = taggedFolder.listFiles(videoFilter);
        boolean allChanged = true;
        boolean needsToProcess = false;

        // Arrays.equals with an empty array is true only for a non-null, empty listing; a null
        // listing from a missing folder is not equal, but needsToProcess then stays false, so the
        // loop still does not run.
        if (Arrays.equals(new File[0], thumbnails)
            && Arrays.equals(new File[0], photos)
            && Arrays.equals(new File[0], videos)) {

            allChanged = false;
        }

        if ((thumbnails != null && thumbnails.length > 0)
                || (photos != null && photos.length > 0)
                || (videos != null && videos.length > 0)) {

            needsToProcess = true;
        }

        if (needsToProcess) {
            // The foreground notification is only requested when there is at least one file, so a
            // run with nothing to do shows nothing.
            setForegroundAsync(createForegroundInfo());
        }

        while (needsToProcess && allChanged) {
            // thumbnails first
            if (thumbnails != null && thumbnails.length > 0) {
                processThumbnails();
            } else if (photos != null && photos.length > 0) {
                processFullSize();
            } else { // videos
                processVideos();
            }

            uploadStats.waitingUpdated();

            // Arrays.equals compares the File entries in order. For example, if only one video is
            // left and its rename fails every time, all three listings repeat, allChanged turns
            // false and the loop ends.
            File[] newThumbnails = taggedFolder.listFiles(photoFilter);
            File[] newPhotos = resizingFolder.listFiles(resizingPhotoFilter);
            File[] newVideos = taggedFolder.listFiles(videoFilter);

            // check if none of the folders are changing, so in that case something wrong, and we should just get out (needsToProcess=false)
            allChanged = !Arrays.equals(thumbnails, newThumbnails)
                    || !Arrays.equals(photos, newPhotos)
                    || !Arrays.equals(videos, newVideos);

            needsToProcess = (newThumbnails != null && newThumbnails.length > 0)
                    || (newPhotos != null && newPhotos.length > 0)
                    || (newVideos != null && newVideos.length > 0);

            thumbnails = newThumbnails;
            photos = newPhotos;
            videos = newVideos;
        }

        // Recursion runs a new sweep with fresh listings; the flag is cleared first so that a
        // single set produces only one extra sweep.
        if (needsAnotherPass) {
            needsAnotherPass = false;
            resizeMedia(); // recurse
        }

    }

    /**
     * For each tagged photo: rename it into the processing folder, mark it PROCESSING, write
     * "thumb-<name>" into the thumbnail folder, and wait for the result. On success, move the
     * original into the resizing folder and mark it PROCESSED.
     */
    private void processThumbnails() {
        File[] thumbnails = taggedFolder.listFiles(photoFilter);

        if (thumbnails == null) return;

        Log.d(TAG, "Processing Thumbnails: " + thumbnails.length);
        if (thumbnails.length > 0) {
            long now = new java.util.Date().getTime();
            for (File source : thumbnails) {
                Log.d(TAG, "Filename:" + source.getName());
                // Skips any file whose modification time is not earlier than the moment of the
                // listing, for example one stamped in the same millisecond.
                if (source.exists() && now > source.lastModified()) {

                    // Starts as null; the wait below ends only after something sets a value on it
                    // and calls notify on this same object.
                    AtomicReference<Boolean> success = new AtomicReference<>();

                    File processing = new File(processingFolder.getPath() + File.separator + source.getName());

                    try {
                        // When the rename fails, the file stays in the tagged folder and is seen
                        // again on the next listing.
                        if (source.renameTo(processing)) {

                            Media.updateAppPathAndStatus(source.getName(), MediaInterface.StatusType.PROCESSING, getApplicationContext());

                            PhotoResizer.resizePhoto(
                                    processing,
                                    thumbnailFolder.getPath() + File.separator + "thumb-" + source.getName(),
                                    1,
                                    getApplicationContext(),
                                    success
                            );

                            // The loop guards against spurious wakeups; an InterruptedException
                            // from wait goes to the catch below.
                            synchronized (success) {
                                while (success.get() == null) {
                                    success.wait();
                                }
                            }

                            if (success.get()) {
                                File resizing = new File(resizingFolder.getPath() + File.separator + source.getName());

                                if (processing.renameTo(resizing)) {
                                    Media.updateAppPathAndStatus(resizing.getName(), MediaInterface.StatusType.PROCESSED, getApplicationContext());
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Moves the processing copy back to its tagged name, so a later pass
                        // retries the whole thumbnail step.
                        Log.d(TAG, "Resizing " + source.getName() + " to 'full size' failed.");

                        if (processing.exists()) {
                            processing.renameTo(source);
                        }
                        Crash.report(e);
                    }
                }

                // Runs for every listed file, skipped or not, so the waiting count follows each
                // file.
                uploadStats.waitingUpdated();
            }

            updateAndUpload();
        }
    }

    /**
     * Each photo in the resizing folder moves into processing and is resized into the processed
     * folder under the same name; on success the processing copy is deleted. No media status is
     * changed here.
     */
    private void processFullSize() {

        File[] photos = resizingFolder.listFiles(resizingPhotoFilter);

        if (photos == null) return;

        Log.d(TAG, "Processing to full size: " + photos.length);

        if (photos.length > 0) {

            long now = new java.util.Date().getTime();

            for (File source : photos) {

                Log.d(TAG, "Filename:" + source.getName());

                if (source.exists() && now > source.lastModified()) {

                    AtomicReference<Boolean> success = new AtomicReference<>();

                    File processing = new File(processingFolder.getPath() + File.separator + source.getName());

                    try {
                        if (source.renameTo(processing)) {
                            // The location resolution is capped at 50, and -1 also becomes 50. For
                            // example, 80 gives 50, -1 gives 50, and 20 stays 20.
                            int photoResolution = currentLocation.photoResolution();
                            if (photoResolution > 50 || photoResolution == -1) {
                                photoResolution = 50;
                            }

                            PhotoResizer.resizePhoto(
                                    processing,
                                    processedFolder.getPath() + File.separator + source.getName(),
                                    photoResolution,
                                    getApplicationContext(),
                                    success
                            );

                            synchronized (success) {
                                while (success.get() == null) {
                                    success.wait();
                                }
                            }

                            // When the result is false, the processing copy is kept; only an
                            // exception sends it back to the resizing folder.
                            if (success.get() && processing.exists()) {
                                processing.delete();
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Resizing " + source.getName() + " to full size failed.");
                        Crash.report(e);

                        // source here is in the resizing folder, so a failure puts the photo back
                        // for the next full-size pass.
                        if (processing.exists()) {
                            processing.renameTo(source);
                        }
                    }
                }

                uploadStats.waitingUpdated();
            }

            updateAndUpload();

        }
    }

    /**
     * Handles only the first listed video per call; the loop in resizeMedia calls this again while
     * videos remain and the listings keep changing.
     */
    private void processVideos() { // done one at a time
        File[] videos = taggedFolder.listFiles(videoFilter);

        if (videos == null) return;

        Log.d(TAG, "# Videos: " + videos.length);

        if (videos.length > 0) {
            File source = videos[0];

            File processing = new File(processingFolder.getPath() + File.separator + source.getName());

            long now = new java.util.Date().getTime();
            // The conditions short-circuit, so the rename is only tried for a file that exists and
            // is older than the listing time.
            if (source.exists()
                    && now > source.lastModified()
                    && source.renameTo(processing)) {

                Media.updateAppPathAndStatus(source.getName(), MediaInterface.StatusType.PROCESSING, getApplicationContext());

                // Trims the file in place; if trimming throws, the exception is reported there and
                // the untrimmed file still moves on to the processed folder.
                resizeVideo(processing);

                if (processing.renameTo(new File(processedFolder.getPath() + File.separator + processing.getName()))) {
                    Media.updateAppPathAndStatus(source.getName(), MediaInterface.StatusType.PROCESSED, getApplicationContext());
                }

                updateAndUpload();
            }
        }
    }

    /**
     * Writes a trimmed copy with the same name into the resizing folder, from 0 to the
     * video-duration preference times 1000 (15 gives 15000). It then deletes the source and
     * renames the copy to the source path. The copy has a video extension, so the photo filter for
     * the resizing folder never picks it up.
     */
    private void resizeVideo(File source) {
        File cut = new File(app.getUtil().getResizingFolder() + File.separator + source.getName());
        try {
            TrimVideoUtils.genVideoUsingMp4Parser(source, cut, 0L, app.getUserPreferences().getVideoDuration() * 1000);

            source.delete();
            cut.renameTo(source);
        } catch (IOException e) {
            Log.d(TAG, "Error resizing video " + source.getName());
            Crash.report(e);
        } catch (Exception e) {
            Crash.report(e);
        }
    }
}
