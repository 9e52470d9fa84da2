/*
 * Uploads a file to the media bucket under a given key through one TransferUtility that every
 * S3Transfer shares and that is built on first use. The listener passed with each upload does the
 * bookkeeping. On COMPLETED it moves the file into a folder for the current day under uploaded,
 * raises the media row's status, counts full-size uploads for today and notifies the upload
 * statistics. On FAILED it moves the file to processed so it waits again. Progress events become
 * whole percentages keyed by file name.
 */
package com.evrinix.android.evrinix2.utils.aws;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.models.Media;
import com.evrinix.android.evrinix2.models.MediaInterface.StatusType;
import com.evrinix.android.evrinix2.utils.Crash;
import com.evrinix.android.evrinix2.utils.FileUtils;
import com.evrinix.android.evrinix2.utils.PhotoResizer;
import com.evrinix.android.evrinix2.utils.UploadStats;
import com.evrinix.android.evrinix2.utils.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Uploads files from the uploading folder to the media storage, and files each one under
 * uploaded/yyyy-MM-dd when it is done, or back in processed when it fails. The app holds no
 * storage credentials: requests go unsigned.
 */
public class S3Transfer {
    private static final String TAG = "S3Transfer";
    public static final String BUCKET = "evrinix-media";

    private static TransferUtility transferUtility;

    private final Util util;
    private final Evrinix2 app;

    public S3Transfer(Util util) {
        this.util = util;
        this.app = (Evrinix2) util.getContext().getApplicationContext();
    }

    /** The media storage: the evrinix2.media system property when set, else Util.getEvrinixURI(). */
    public static synchronized TransferUtility getTransferUtility(Context context) {
        // Synchronized so that concurrent first calls build a single client. Later calls return
        // the same instance, so the endpoint property is read only once, at the first build.
        if (transferUtility == null) {
            // Created from the application context before the TransferUtility is built, because
            // the transfer utility relies on this handler to react to network loss.
            TransferNetworkLossHandler.getInstance(context.getApplicationContext());
            AmazonS3Client s3 = new AmazonS3Client(new AnonymousAWSCredentials(), Region.getRegion(Regions.US_EAST_1));
            s3.setEndpoint(System.getProperty("evrinix2.media", Util.getEvrinixURI()));
            // Path-style access puts the bucket in the URL path instead of the host name, so a
            // plain endpoint such as a local server can serve the bucket.
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            transferUtility = TransferUtility.builder()
                    .context(context.getApplicationContext())
                    .s3Client(s3)
                    .defaultBucket(BUCKET)
                    .build();
        }
        return transferUtility;
    }

    public void upload(String key, final File file, ObjectMetadata metadata) {
        final UploadStats uploadStats = util.getUploadStats();
        // Thumbnails are told apart only by the "thumb-" file name prefix. The prefix is stripped
        // again below so that both versions resolve to the same media row.
        final boolean thumbnail = file.getName().startsWith("thumb-");
        // The listener goes in with the upload call, so no state change is missed.
        getTransferUtility(app).upload(BUCKET, key, file, metadata, null, new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.d(TAG, file.getName() + ": " + state);
                if (state == TransferState.COMPLETED) {
                    // The day comes from the device clock when the transfer completes. Locale.US
                    // keeps the digits ASCII, so the folder name always has the form yyyy-MM-dd.
                    String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                    String dayFolder = FileUtils.getFolder(util.getUploadedFolder() + File.separator + day);
                    FileUtils.move(file, dayFolder + File.separator + file.getName());
                    // A thumbnail that finishes after its full size leaves the later status.
                    StatusType done = thumbnail ? StatusType.THUMBNAIL_UPLOADED : StatusType.FULL_SIZE_UPLOADED;
                    String appPath = PhotoResizer.trimThumbPrefix(file);
                    Media media = Media.fromAppPath(appPath, app);
                    // When no row is found, media is null; the file is still moved and counted.
                    // The comparison only ever raises the status code.
                    if (media != null && media.mediaEntity().getStatusCode() < done.getStatusCode()) {
                        media.updateAppPathAndStatus(appPath, done);
                    }
                    if (!thumbnail) {
                        // Only full-size completions increase today's uploaded count, so a photo
                        // that also has a thumbnail counts once.
                        app.getInternalPreferences().incrementUploadedToday();
                    }
                    // The file has left uploading and joined uploaded, so both counts are
                    // refreshed.
                    uploadStats.uploadedUpdated();
                    uploadStats.uploadingUpdated();
                } else if (state == TransferState.FAILED) {
                    // Files in processed count as waiting, so a failure moves one file from the
                    // uploading count back to the waiting count.
                    FileUtils.move(file, util.getProcessedFolder() + File.separator + file.getName());
                    uploadStats.uploadingUpdated();
                    uploadStats.waitingUpdated();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Events with no known size are skipped, since they would divide by zero.
                // Multiplying before dividing keeps the result from truncating to 0: 512000 of
                // 2048000 bytes gives 51200000 / 2048000 = 25.
                if (bytesTotal > 0) {
                    uploadStats.uploadProgressUpdated(file.getName(), (int) (bytesCurrent * 100 / bytesTotal));
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                // This only reports the error; the file moves happen when the state changes to
                // FAILED.
                Crash.reportWithMessage(ex, "Upload of " + file.getName() + " failed");
            }
        });
    }
}
