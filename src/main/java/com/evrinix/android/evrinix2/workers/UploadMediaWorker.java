/*
 * Uploads processed media to S3 through the app's transfer utility. uploadMedia works while any
 * thumbnail, processed photo or processed video is present, and thumbnails always come first.
 * Photos come next, and one video at a time follows only when the network rule allows it; the
 * folders are listed again after each step. uploadFile sends files with no camera or location
 * metadata aside. Otherwise it moves the file into the uploading folder, marks its status, builds
 * an object key from its metadata and starts the upload. startUploading and stopUploading on the
 * internal preferences frame each sweep.
 */
package com.evrinix.android.evrinix2.workers;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.evrinix.android.evrinix2.BuildConfig;
import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.models.Media;
import com.evrinix.android.evrinix2.models.MediaInterface;
import com.evrinix.android.evrinix2.utils.Crash;
import com.evrinix.android.evrinix2.utils.FileUtils;
import com.evrinix.android.evrinix2.utils.Metadata;
import com.evrinix.android.evrinix2.utils.Notifications;
import com.evrinix.android.evrinix2.utils.PhotoResizer;
import com.evrinix.android.evrinix2.utils.UploadStats;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UploadMediaWorker extends Worker {
    private static final String TAG = "UploadMediaWorker";
    private Evrinix2 app;
    /**
     * Assigned in uploadMedia, not in the constructor; the upload methods below use them, so they
     * must only run after uploadMedia has started.
     */
    private File processedFolder;
    private File thumbnailFolder;
    /**
     * Static and shared by all instances; uploadVideo sets it when more than one video is listed,
     * and uploadMedia then clears it and sweeps again.
     */
    private static boolean needsAnotherPass = false;
    private UploadStats uploadStats;


    public UploadMediaWorker(@NonNull Context context, @NonNull WorkerParameters params){
        super(context, params);
        app = (Evrinix2) context.getApplicationContext();
    }

    @Override
    public Result doWork() {
        Log.d(TAG, "doWork");

        // The login and network checks both end as success, so WorkManager does not retry; the
        // files stay in place for a later run.
        if (!app.getApiManager().isLoggedIn()) {
            Log.d(TAG, "User not logged in or already processing thread, skip uploading");
            return Result.success();
        }

        if (!app.isNetworkConnected()) {
            Log.d(TAG, "No network, skip uploading");
            return Result.success();
        }

        uploadMedia();

        // Refreshes both counts after the whole sweep, including any recursive sweeps.
        getUploadStats().uploadingUpdated();
        getUploadStats().waitingUpdated();

        return Result.success();
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "onStopJob: ");
        // The same id as in createForegroundInfo.
        Notifications.hideNotification(app, Notifications.UPLOADING_NOTIFICATION_ID);
        // Refreshes the counts when stopped too, so they reflect whatever files were left
        // mid-sweep.
        getUploadStats().uploadingUpdated();
        getUploadStats().waitingUpdated();
    }

    private ForegroundInfo createForegroundInfo() {
        Notification notification = Notifications.buildProgressNotification(getApplicationContext(), "Uploading media", R.drawable.ic_import_orange);

        return new ForegroundInfo(Notifications.UPLOADING_NOTIFICATION_ID, notification);
    }

    private void uploadMedia() {

        getUploadStats().uploadingUpdated();
        getUploadStats().waitingUpdated();

        app.getUtil().checkStuckUploadingMedia();

        processedFolder = new File(app.getUtil().getProcessedFolder());
        thumbnailFolder = new File(app.getUtil().getThumbnailFolder());
        // Paired with stopUploading below; a recursive sweep calls startUploading again after the
        // previous stop.
        app.getInternalPreferences().startUploading();

        // These filters ignore dir and match on extension alone, so photos and videos in the same
        // processed folder are told apart only by their file extension.
        File[] thumbnails = thumbnailFolder.listFiles(photoFilter);
        File[] photos = processedFolder.listFiles(photoFilter);
        File[] videos = processedFolder.listFiles(videoFilter);
        boolean process = false;

        if ((thumbnails != null && thumbnails.length > 0) || (photos != null && photos.length > 0)
                || (videos != null && videos.length > 0))
            process = true;

        if (process) {
            setForegroundAsync(createForegroundInfo());
        }

        // Loops while any folder has files; the break below is the only other way out, taken when
        // only videos remain and shouldUploadVideo is false.
        while (thumbnails != null && thumbnails.length > 0
                || photos != null && photos.length > 0
                || videos != null && videos.length > 0) {

            if (thumbnails != null && thumbnails.length > 0) {
                uploadThumbnails();
            } else if (photos != null && photos.length > 0) {
                uploadPhotos();
                // do one video at a time...
            } else if (shouldUploadVideo()) {
                // Only the first video is uploaded, and then the folders are listed again, so
                // thumbnails or photos that arrived meanwhile go ahead of the next video.
                uploadVideo();
            } else {
                // only videos left and they may not be uploaded on this network
                break;
            }

            thumbnails = thumbnailFolder.listFiles(photoFilter);
            photos =     processedFolder.listFiles(photoFilter);
            videos =     processedFolder.listFiles(videoFilter);

        }

        app.getInternalPreferences().stopUploading();

        // Example: with three processed videos, uploadVideo sets the flag on its first call, so
        // one full extra sweep follows this loop.
        if (needsAnotherPass) {
            needsAnotherPass = false;
            uploadMedia(); // recurse
        }


    }


    /**
     * Uploads every thumbnail listed at the start of the call, in one batch.
     */
    private void uploadThumbnails() {
        File[] thumbnails = thumbnailFolder.listFiles(photoFilter);

        if (thumbnails == null) return;

        Log.d(TAG, "# Thumbnails: " + thumbnails.length);

        for (File file : thumbnails) {
            Log.d(TAG, "FileName:" + file.getName());
            uploadFile(file, app.getMetadata().getObjectMetadata(file));
        }
    }

    /**
     * After each photo, checks whether the thumbnail folder has files, with no filter, and returns
     * if so. For example, with five photos and a new thumbnail arriving after the second, only two
     * photos go up before the thumbnails.
     */
    private void uploadPhotos() {
        File[] photos = processedFolder.listFiles(photoFilter);

        if (photos == null) return;

        Log.d(TAG, "# Photos: " + photos.length);

        for (File file : photos) {
            Log.d(TAG, "FileName:" + file.getName());
            ObjectMetadata metadata = app.getMetadata().getObjectMetadata(file);
            uploadFile(file, metadata);

            File[] thumbs = thumbnailFolder.listFiles();
            if (thumbs != null && thumbs.length > 0) {
                return; // break out and do the thumbnails first :)
            }

        }
    }

    /**
     * Uploads the first listed video only, and flags a further sweep when more than one video was
     * listed.
     */
    private void uploadVideo() {
        File[] videos = processedFolder.listFiles(videoFilter);

        if (videos == null) return;

        Log.d(TAG, "# Videos: " + videos.length);

        if (videos.length > 0) {
            File file = videos[0];
            Log.d(TAG, "FileName:" + file.getName());
            uploadFile(file, app.getMetadata().getObjectMetadata(file)); // upload the first one
        }

        if (videos.length > 1) {
            needsAnotherPass = true;
        }
    }


    private final FilenameFilter photoFilter = (dir, name) -> FileUtils.isPhotoFileExtension(name);
    private final FilenameFilter videoFilter = (dir, name) -> FileUtils.isVideoFileExtension(name);

    /**
     * Reads the camera and location ids from the user metadata; a null, "null" or "0" value for
     * either counts as missing. Thumbnails with missing ids are deleted and full-size files are
     * moved to the found folder, with no upload.
     */
    public void uploadFile(final File imageFile, final ObjectMetadata objectMetadata) {
        String cameraId = objectMetadata.getUserMetadata().get(Metadata.HEADER_CAMERA_ID);
        String locationId = objectMetadata.getUserMetadata().get(Metadata.HEADER_LOCATION);

        if (cameraId == null || cameraId.equals("null") || cameraId.equals("0")
                || locationId == null || locationId.equals("null") || locationId.equals("0")) {

            if (imageFile.getName().startsWith("thumb-")) {
                imageFile.delete();
            } else {
                imageFile.renameTo(new File(app.getUtil().getFoundFolder() + File.separator + imageFile.getName()));
            }
            return;
        }

        String megapixels = objectMetadata.getUserMetadata().get(Metadata.HEADER_MEGAPIXELS);

        String ext = FileUtils.getFileExtensionForFilename(imageFile.getName());

        File uploadFile = new File(app.getUtil().getUploadingFolder() + File.separator + imageFile.getName());
        // The status is only changed when the move into the uploading folder succeeds. Thumbnails
        // are marked as thumbnail uploading and other files as full-size uploading, under the name
        // from trimThumbPrefix.
        if (imageFile.renameTo(uploadFile)) {
            String pathPrefix = PhotoResizer.trimThumbPrefix(imageFile);
            if (imageFile.getName().startsWith("thumb-")) {
                Media.updateAppPathAndStatus(pathPrefix, MediaInterface.StatusType.THUMBNAIL_UPLOADING, getApplicationContext());
            } else {
                Media.updateAppPathAndStatus(pathPrefix, MediaInterface.StatusType.FULL_SIZE_UPLOADING, getApplicationContext());
            }
        }

        getUploadStats().uploadingUpdated();

        // Defaults to the file's modification time; a parsed created-at header replaces it, and on
        // a ParseException the file time is kept.
        Date date_taken = new Date(uploadFile.lastModified());
        String created_at = objectMetadata.getUserMetadata().get(Metadata.HEADER_CREATED_AT);

        if (created_at != null) {
            try {
                date_taken = Metadata.SERVER_DATE_FORMAT.parse(created_at);
            } catch (ParseException e) {
                Log.d(TAG, "Could not parse takenAt from file metadata");
                Crash.report(e);
            }
        }
        if (date_taken == null) date_taken = new Date();

        // Produces "evrinix2/<time>--<location>--<camera>--<name>--<megapixels>.<ext>". Dots in
        // the name become underscores, so the last dot starts the extension. For example, location
        // 12 and camera 3 give "--12--3--".
        String key = String.format(
                "%s%s",
                BuildConfig.S3_PREFIX,
                new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(date_taken)
                        + "--" + locationId
                        + "--" + cameraId
                        + "--" + PhotoResizer.trimThumbPrefix(imageFile).replace(".", "_")
                        + "--" + megapixels
                        + "." + ext
        );

        // get rid of spaces since they won't be in the aws metadata
        key = key.replace(" ", "_").replace("+", "_");

        // Stamped just before the hand-off, so it records when the upload was started.
        objectMetadata.addUserMetadata(Metadata.HEADER_UPLOADED_AT,
                Metadata.SERVER_DATE_FORMAT.format(new Date()));

        app.getUtil().getS3Transfer().upload(key, uploadFile, objectMetadata);
    }

    /**
     * True when videos are not limited to Wi-Fi, or when the current network is Wi-Fi.
     */
    private boolean shouldUploadVideo() {
        return !app.getUserPreferences().getVideoUploadWifiOnly()
                || app.getUtil().networkIsWifi(this.getApplicationContext());
    }

    /**
     * Created on first use, so onStopped can call it even if doWork never reached uploadMedia.
     */
    private UploadStats getUploadStats() {
        if (uploadStats == null) {
            uploadStats = new UploadStats(app);
        }

        return uploadStats;
    }

}
