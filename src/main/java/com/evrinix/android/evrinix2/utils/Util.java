/*
 * Lays out the on-device media pipeline as folders under the app's external files directory and
 * moves files between those stages. Every folder getter builds on getMediaFolder, so the whole
 * tree moves if that root changes. The recovery methods move files left behind in processing or
 * uploading back to tagged or processed, and they set aside waiting files that are missing or too
 * small. Imports copy a content URI into found and mark the copy imported. Sign-out and tag expiry
 * clear preferences and database tables. The S3Transfer and UploadStats helpers are created on
 * first use and reused on the same instance.
 */
package com.evrinix.android.evrinix2.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.db.AppDatabase;
import com.evrinix.android.evrinix2.exceptions.MediaTypeNotSupportedException;
import com.evrinix.android.evrinix2.models.Media;
import com.evrinix.android.evrinix2.receivers.ConnectivityChangedReceiver;
import com.evrinix.android.evrinix2.ui.SetupActivity;
import com.evrinix.android.evrinix2.ui.ShellActivity;
import com.evrinix.android.evrinix2.utils.aws.S3Transfer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Util {
    private static final String TAG = "Util";

    /**
     * Context behind every folder lookup, content-resolver read and cast to Evrinix2;
     * getS3Transfer hands this Util to S3Transfer, which can reach the context again through
     * getContext.
     */
    private final Context mContext;

    /**
     * Static, so it is shared by every Util and every ShellActivity in the process; a non-null
     * value stops initializeConnectivityChangedReceiver from registering again.
     */
    private static Intent connectivityIntent;

    private S3Transfer s3Transfer;

    private UploadStats uploadStats;


    private static final String evrinixURI = "https://media.example:443";

    public Util(Context ctx) {
        super();
        mContext = ctx;
    }

    /**
     * Root of the tree: the external files directory with a null type, plus "release"; waiting,
     * uploading, uploaded and the other stages sit directly under it.
     */
    public String getMediaFolder() {
        return FileUtils.getFolder(mContext.getExternalFilesDir(null) + File.separator + "release");
    }

    public String getCaptureFolder() {
        return FileUtils.getFolder(getMediaFolder() + File.separator + "capture"); // original images from capture or import
    }

    /**
     * Parent of the found, tagging, tagged, processing, processed and thumbnail stages, so a walk
     * from here starts above all of them.
     */
    public String getWaitingFolder() {
        return FileUtils.getFolder(getMediaFolder() + File.separator + "waiting"); // before upload
    }

    public String getFoundFolder() {
        return FileUtils.getFolder(getWaitingFolder() + File.separator + "found");
    }

    public String getTaggingFolder() {
        return FileUtils.getFolder(getWaitingFolder() + File.separator + "tagging");
    }

    public String getTaggedFolder() {
        return FileUtils.getFolder(getWaitingFolder() + File.separator + "tagged");
    }

    public String getProcessingFolder() {
        return FileUtils.getFolder(getWaitingFolder() + File.separator + "processing"); // resized images
    }

    public String getProcessedFolder() {
        return FileUtils.getFolder(getWaitingFolder() + File.separator + "processed");
    }

    public String getThumbnailFolder() {
        return FileUtils.getFolder(getWaitingFolder() + File.separator + "thumbnail"); // thumbnailed images
    }

    public String getUploadingFolder() {
        return FileUtils.getFolder(getMediaFolder() + File.separator + "uploading"); // during upload moved from corresponding waiting dir
    }

    public String getUploadedFolder() {
        return FileUtils.getFolder(getMediaFolder() + File.separator + "uploaded"); // after upload - try to save only original, resized and thumbnail
    }

    public String getOriginalFolder() {
        return FileUtils.getFolder(getMediaFolder() + File.separator + "original"); // only original images and videos not from capture
    }

    public String getResizingFolder() {
        return FileUtils.getFolder(getMediaFolder() + File.separator + "resizing"); // during resize moved from corresponding waiting dir
    }

    public String getCorruptFolder() {
        return FileUtils.getFolder(getMediaFolder() + File.separator + "corrupt"); // corrupt files
    }

    public String getMetadataFolder() {
        return FileUtils.getFolder(getMediaFolder() + File.separator + "metadata"); // metadata json files
    }

    /**
     * Each call stamps a new name, so a File from here and a Uri from getTempUri only share a name
     * if both are built in the same millisecond.
     */
    public File getTempFile(Metadata.MediaType mediaType) {
        return new File(getCaptureFolder(), tempFileName(mediaType));
    }

    /**
     * The path repeats the release/capture layout by hand, so it has to change with getMediaFolder
     * and getCaptureFolder for the provider to find the file.
     */
    public Uri getTempUri(Metadata.MediaType mediaType) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.evrinix.android.evrinix2.fileprovider")
                .path("files" + File.separator + "release" + File.separator + "capture" + File.separator + tempFileName(mediaType))
                .build();
    }

    private String tempFileName(Metadata.MediaType mediaType) {
        // Locale.US keeps the digits ASCII whatever the device language; millisecond precision
        // separates captures made within the same second.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        // Any type other than PHOTO, including UNKNOWN, gets the video prefix and .mp4.
        return (mediaType == Metadata.MediaType.PHOTO) ? "IMG_EVRINIX_" + timestamp + ".jpg" : "VID_EVRINIX_" + timestamp + ".mp4";
    }

    /**
     * Deletes every tag once more than the configured number of seconds has passed since the last
     * capture; a zero expiration or no recorded capture skips the check. Example: expiration 3600
     * gives 3,600,000 ms, so a capture 4,000,000 ms ago clears the tags.
     */
    public static void expireTags(Context context) {
        Evrinix2 evrinix = (Evrinix2) context.getApplicationContext();

        int tagExpirationSeconds = evrinix.getUserPreferences().getTagExpiration();
        long lastMediaCapturedMS = evrinix.getInternalPreferences().getLastMediaCaptured();
        long currentTimeMS = new Date().getTime();

        if (tagExpirationSeconds > 0 && lastMediaCapturedMS > 0) {
            if (currentTimeMS - lastMediaCapturedMS > tagExpirationSeconds * 1000) {
                AppDatabase db = AppDatabase.getDb();
                db.tagDao().deleteAll();
                // Resets the capture time, which is in effect only after the tags have been
                // removed.
                evrinix.getInternalPreferences().resetLastMediaCaptured();
            }
        }
    }

    // check "release/processing" directory for stuck files and move them to tagged
    public void checkStuckProcessingMedia() {
        String processingDirPath = getProcessingFolder();
        String taggedDirPath = getTaggedFolder();

        File processingDir = new File(processingDirPath);
        // The file name is kept, so the file goes back in at the tagged stage as though processing
        // had not started.
        for (File file : FileUtils.walk(processingDir, FileUtils.photoOrVideoFilter)) {
            FileUtils.move(file, taggedDirPath + File.separator + file.getName());
        }
    }

    // find corrupt waiting media and move them to the corrupt folder
    public void checkCorruptWaitingMedia() {
        // The originals are listed once before the loop and matched by bare file name only.
        List<File> origFiles = FileUtils.walk(new File(getOriginalFolder()), FileUtils.photoOrVideoFilter);
        List<File> waitingFiles = FileUtils.walk(new File(getWaitingFolder()), FileUtils.photoOrVideoFilter);
        for (File waitingFile : waitingFiles) {
            if (waitingFile.isDirectory()) continue;
            // A waiting file that is missing or under 200 bytes counts as corrupt; renameTo's
            // result is ignored, so a failed move leaves the file where it was.
            if (!waitingFile.exists() || waitingFile.length() < 200) {
                // move any missing or too small file to the corrupt folder
                //noinspection ResultOfMethodCallIgnored
                waitingFile.renameTo(new File(getCorruptFolder() + File.separator + waitingFile.getName()));
            }
            if (!waitingFile.exists() || waitingFile.length() < 200) {
                // move again if a matching original file exists
                for (File origFile : origFiles) {
                    if (waitingFile.getName().equals(origFile.getName())) {
                        //noinspection ResultOfMethodCallIgnored
                        waitingFile.renameTo(new File(getCorruptFolder() + File.separator + waitingFile.getName()));
                    }
                }
            }
        }
    }

    // import any photo or video into the found dir
    public void copyUriToUploadExisting(Uri uri) throws MediaTypeNotSupportedException {
        // The media type comes from the display name or, without one, the URI path; an unknown
        // type throws before anything is written to found.
        Media media = new Media(uri, mContext);
        String fileName = FileUtils.getUriFilename(uri, mContext);
        Long dateTaken = media.dateTakenOrAdded();
        if (Metadata.getMediaType(new File(fileName != null ? fileName : uri.getPath())) == Metadata.MediaType.UNKNOWN) {
            throw new MediaTypeNotSupportedException();
        }
        // A zero date becomes the current time, so the prefix is always a nonzero millisecond
        // count, e.g. 1234 gives "1234--photo.jpg".
        if (dateTaken == 0L)
            dateTaken = new Date().getTime();

        File newFile;
        if (fileName != null) {
            newFile = new File(getFoundFolder() + File.separator + dateTaken + "--" + new File(fileName).getName());
        } else {
            // clean up any invalid characters in the filename path
            newFile = new File(getFoundFolder() + File.separator + dateTaken + "--" + uri.getPath().replaceAll("[^a-zA-Z0-9.-]", "-"));
        }
        try {
            InputStream inStream = mContext.getContentResolver().openInputStream(uri);
            // With a null stream nothing is copied, yet the file is still passed to setImported
            // below.
            if (inStream != null) {
                FileUtils.copyFileStream(inStream, newFile);
                inStream.close();
            }
            Evrinix2 evrinix2 = (Evrinix2) mContext.getApplicationContext();
            Metadata metadata = evrinix2.getMetadata();
            metadata.setImported(newFile);
        } catch (FileNotFoundException e) {
            Crash.report(e);
        } catch (IOException e) {
            Crash.report(e);
        } catch (IllegalArgumentException e) {
            Crash.report(e);
        }
    }

    public static void initializeConnectivityChangedReceiver(ShellActivity shellActivity) {
        // the receiver is registered only once
        if (connectivityIntent == null) {
            IntentFilter receiverFilter = new IntentFilter();
            receiverFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityIntent = shellActivity.registerReceiver(new ConnectivityChangedReceiver(shellActivity), receiverFilter);
        }
    }

    /**
     * True only when the active network is connected or connecting and is Wi-Fi; a missing manager
     * or no active network gives false.
     */
    public boolean networkIsWifi(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mgr == null) return false;
        NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
        return (networkInfo != null &&
                networkInfo.isConnectedOrConnecting() &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    // find media which was stuck in 'uploading' dir and move to 'processed' so it can try to upload again
    public void checkStuckUploadingMedia() {
        String uploadingDirPath = getUploadingFolder();
        String processedDirPath = getProcessedFolder();

        File uploadingDir = new File(uploadingDirPath);
        for (File file : FileUtils.walk(uploadingDir, FileUtils.photoOrVideoFilter)) {
            // Names are kept, so the upload stage finds the same files it had picked up before.
            FileUtils.move(file, processedDirPath + File.separator + file.getName());
        }
    }

    public static String getEvrinixURI() {
        return evrinixURI;
    }

    /**
     * Signs out through the API and zeroes the camera and location ids. It blanks the last-updated
     * value, stops the media monitor and empties the tag, label, label log, camera and location
     * tables. With reset set it then opens setup.
     */
    public void signOut(Context context, AppDatabase db, boolean reset) {
        Evrinix2 evrinix2 = (Evrinix2) context.getApplicationContext();
        evrinix2.getApiManager().getUsers().signOut();
        evrinix2.getUserPreferences().setCameraId(0);
        evrinix2.getUserPreferences().setLocationId(0);
        evrinix2.getUserPreferences().setLastUpdated("");
        evrinix2.getInternalPreferences().resetMonitorDefaultMediaSince();

        // stop monitor media
        WorkerUtils.stopMonitorMediaService(context);

        // reset monitor media start time
        evrinix2.getInternalPreferences().resetMonitorDefaultMediaSince();

        // delete all tags and labels
        db.tagDao().deleteAll();
        db.labelDao().deleteAll();
        db.labelLogDao().deleteAll();

        // delete all cameras and locations
        db.cameraDao().deleteAll();
        db.locationDao().deleteAll();

        // Called from SetupActivity itself, it skips starting a second setup screen.
        if (reset && !(context instanceof SetupActivity)) {
            // go back to setup
            Intent intent = new Intent(evrinix2.getBaseContext(), SetupActivity.class);
            // the context may be the application, as in a background sync
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void checkBatteryOptimization(Context context) {
        Evrinix2 evrinix2 = (Evrinix2) context.getApplicationContext();

        // The check runs only for the "Work" role and from API 23, where
        // isIgnoringBatteryOptimizations exists.
        if ("Work".equals(evrinix2.getUserPreferences().getDeviceRole()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Showing or hiding on each call keeps the warning in line with the current exemption.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Notifications.showBatteryOptimizationWarning(context);
            } else {
                Notifications.hideNotification(context, Notifications.BATTERY_OPTIMIZATION_NOTIFICATION_ID);
            }
        }
    }

    /**
     * Removes the file, its json metadata and a same-named file in each listed folder; the
     * uploaded folder is not listed, so copies there remain.
     */
    public void deleteAllVersionsOf(File file) {
        final String filename = file.getName();
        final String extension = FileUtils.getFileExtensionForFilename(file.getName());

        final String[] dirs = {
                getMediaFolder(),
                getCaptureFolder(),
                getWaitingFolder(),
                getFoundFolder(),
                getTaggingFolder(),
                getTaggedFolder(),
                getProcessingFolder(),
                getProcessedFolder(),
                getThumbnailFolder(),
                getUploadingFolder(),
                getOriginalFolder(),
                getResizingFolder(),
                getCorruptFolder(),
        };

        // Replaces the extension at the end of the name with "json" to find the metadata file that
        // has the same base name.
        final File metadataFile = new File(getMetadataFolder() + File.separator + filename.replaceAll(extension + "$", "json"));
        if (metadataFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            metadataFile.delete();
        }
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        // Each delete is tried only where a file exists; results are ignored, so a file that
        // cannot be deleted stays without any error.
        for (String dir : dirs) {
            File alt = new File(dir + File.separator + filename);
            if (alt.exists()) {
                Log.d(TAG, "Deleting alternate file: " + alt.getAbsolutePath());
                //noinspection ResultOfMethodCallIgnored
                alt.delete();
            }
        }
    }

    /**
     * Built on the first call and returned on every later call on this Util.
     */
    public S3Transfer getS3Transfer(){
        if (s3Transfer == null) {
            s3Transfer = new S3Transfer(this);
        }
        return s3Transfer;
    }

    public Context getContext(){
        return mContext;
    }

    /**
     * Like getS3Transfer, created once per Util on first request.
     */
    public UploadStats getUploadStats(){
        if (uploadStats == null){
            uploadStats = new UploadStats(mContext);
        }
        return uploadStats;
    }
}
