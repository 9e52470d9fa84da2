/*
 * Wraps one MediaStore content Uri and ties it to a MediaEntity row in the app's Room database
 * that tracks upload status and app path. MIME type and MediaStore columns are read lazily through
 * the ContentResolver and cached: type() first, then a column map chosen by image or video type.
 * mediaEntity() finds the row by the Uri string or creates an INITIALIZED one on first use, and
 * the other entity methods go through it. Static helpers look media up by app path, change status,
 * and prune old rows at most once an hour. copyToFound moves the file into the found folder,
 * removes the original and its MediaStore row, and marks the entity FOUND.
 */
package com.evrinix.android.evrinix2.models;

import android.app.RecoverableSecurityException;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.util.Log;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.db.AppDatabase;
import com.evrinix.android.evrinix2.db.dao.MediaDao;
import com.evrinix.android.evrinix2.db.entities.MediaEntity;
import com.evrinix.android.evrinix2.models.MediaInterface.StatusType;
import com.evrinix.android.evrinix2.utils.Crash;
import com.evrinix.android.evrinix2.utils.FileUtils;
import com.evrinix.android.evrinix2.utils.UploadStats;
import com.evrinix.android.evrinix2.utils.Util;
import com.google.android.gms.common.util.ArrayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Media {
    private final static String TAG = "Media";
    /**
     * These columns are common to images and videos. IMAGE_COLUMNS and VIDEO_COLUMNS append the
     * type-specific ones to them.
     */
    private static final String[] MEDIA_COLUMNS = new String[] {
            MediaColumns.TITLE,
            MediaColumns.DISPLAY_NAME,
            MediaColumns.DATA,
            MediaColumns.DATE_ADDED,
            MediaColumns.DATE_MODIFIED,
            MediaColumns.MIME_TYPE,
            MediaColumns.SIZE,
            MediaColumns.WIDTH,
            MediaColumns.HEIGHT
    };
    private static final String[] IMAGE_COLUMNS = ArrayUtils.concat(MEDIA_COLUMNS, new String[] {
            ImageColumns._ID,
            ImageColumns.DATE_TAKEN,
            ImageColumns.LATITUDE,
            ImageColumns.LONGITUDE,
            ImageColumns.ORIENTATION
    });
    private static final String[] VIDEO_COLUMNS = ArrayUtils.concat(MEDIA_COLUMNS, new String[] {
            VideoColumns._ID,
            VideoColumns.DATE_TAKEN,
            VideoColumns.LATITUDE,
            VideoColumns.LONGITUDE,
            VideoColumns.DURATION,
            VideoColumns.RESOLUTION
    });

    /**
     * The Uri string is also the key used to find this item's MediaEntity.
     */
    public final Uri uri;
    /**
     * Caches the MIME type. setMedia clears it, so the next type() call asks the ContentResolver
     * again.
     */
    private String type;
    private File file;
    private final Context context;
    private final Util util;
    /**
     * Null both before loading and when the item is neither an image nor a video. In the latter
     * case every getAttribute call queries again.
     */
    private HashMap<String, String> media; // attributes from content resolver

    private AppDatabase db;
    private MediaEntity mediaEntity;

    public Media(Uri uri, Context context) {
        this.context = context;
        this.uri = uri;
        util = new Util(this.context);
    }

    /**
     * Does nothing when no entity has the given app path.
     */
    public static void updateAppPathAndStatus(
            String appPath,
            StatusType newStatus,
            Context context)
    {
        Media media = Media.fromAppPath(appPath, context);
        if (media != null) {
            // Read before the update so the log can show both the old and the new status.
            StatusType oldStatus = media.mediaEntity().getStatus();
            media.updateAppPathAndStatus(appPath, newStatus);
            Log.d(TAG, "Media [" + media.uri.toString() + "] "
                    + media.mediaEntity().getAppPath()
                    + " status change: "
                    + oldStatus.getTitle() + " --> "
                    + media.mediaEntity().getStatus().getTitle());
        }
    }

    public static Media fromAppPath(String appPath, Context context) {
        // Casts the given context itself, not getApplicationContext(), so callers must pass the
        // application object or the cast throws ClassCastException.
        Evrinix2 evrinix2 = (Evrinix2) context;
        AppDatabase db = evrinix2.getDatabase();
        MediaEntity mediaEntity = db.mediaDao().x_findByAppPath(appPath);
        return mediaEntity != null ? fromMediaEntity(mediaEntity, context) : null;
    }

    public static Media fromMediaEntity(MediaEntity mediaEntity, Context context) {
        // parse the Uri from the string
        String uriString = mediaEntity.getMediaStoreUri();
        Uri uri = Uri.parse(uriString);

        Media media = new Media(uri, context);
        // Attaching the entity here means mediaEntity() returns it without a lookup or an insert.
        media.mediaEntity = mediaEntity;

        return media;
    }

    public static void clearOldMediaFromTable(Context context) {
        Evrinix2 evrinix2 = (Evrinix2) context.getApplicationContext();
        // Pruning runs at most once an hour: if it was last cleared at t, it runs again only once
        // the current time is past t plus 3,600,000 ms.
        long clearMillis = 60 * 60 * 1000; // 1 hour
        long clearTimestamp = evrinix2
                .getInternalPreferences().mediaTableLastCleared() + clearMillis;
        long nowTimestamp = new Date().getTime();
        if (clearTimestamp < nowTimestamp) {
            AppDatabase db = evrinix2.getDatabase();
            // The time is stored before deleting, so an exception during the delete still skips
            // pruning for the next hour.
            evrinix2.getInternalPreferences().setMediaTableLastCleared(new Date().getTime());
            int beforeSize = db.mediaDao().count();
            // Divided by 1000 to turn milliseconds into seconds, the unit that dateAdded() stores
            // on each entity.
            db.mediaDao().deleteAddedBefore(
                    evrinix2.getInternalPreferences().minMonitoringDate() / 1000
            );
            Log.d(TAG, "Deleted old media from the db.  Before " + beforeSize +
                    " media existed.  After " + db.mediaDao().count() + " media exist.");
        }
    }

    /**
     * Clears all three caches and reloads the attributes. It returns false, leaving media null,
     * when the type is neither image nor video. An image whose query finds no row still returns
     * true with an empty map.
     */
    private boolean setMedia() {

        media = new HashMap<>();
        file = null;
        type = null;

        if (isImage()) {
            setImage();
        } else if (isVideo()) {
            setVideo();
        } else {
            media = null;
        }

        return media != null;
    }

    private void setImage() {
        setMediaHash(IMAGE_COLUMNS);
    }

    private void setVideo() {
        setMediaHash(VIDEO_COLUMNS);
    }

    /**
     * Copies each requested column that the cursor has into the map as a string. An
     * IllegalArgumentException from the query is reported, and the map may be left empty.
     */
    private void setMediaHash(final String[] mediaColumns) {
        Cursor c;
        try {
            c = context.getContentResolver().query(
                    this.uri,
                    mediaColumns,
                    null, null, null, null
            );
            // Only the first row is read; the query is for a single item's Uri.
            if (c != null && c.moveToFirst()) {
                for (String col : mediaColumns) {
                    int idx = c.getColumnIndex(col);
                    // getColumnIndex returns -1 for a column the provider left out, so that column
                    // is skipped rather than read.
                    if (idx >= 0) {
                        String value = c.getString(idx);
                        media.put(col, value);
                    }
                }
            }
            if (c != null) {
                c.close();
            }
        } catch (IllegalArgumentException e) {
            Crash.report(e);
        }
    }

    /**
     * The WHERE clause changes DATA only while it still equals oldPath. If another row already
     * holds newPath, the resulting constraint error is logged and reported, not thrown.
     */
    private void updatePath(String oldPath, String newPath) {
        ContentValues values = new ContentValues();
        values.put(MediaColumns.DATA, newPath);
        try {
            int rows = context.getContentResolver().update(
                    this.uri,
                    values,
                    MediaColumns.DATA + " = ?",
                    new String[] {oldPath});
            Log.d(TAG, "Rows updated: " + rows);
        } catch (SQLiteConstraintException e) {
            Log.d(TAG, "Couldn't update the Media's path.  Possibly because there's already a row in the MediaStore for that path");
            Crash.report(e);
        }
    }

    private void deleteFromContentResolver() {
        if(uri == null) { return; }

        // Deletes only when the last segment of the Uri path is non-empty.
        File file = new File(uri.getPath());
        if(!file.getName().equals("")) {
            // only delete uris that end in a file name
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    context.getContentResolver().delete(uri, null, null);
                } catch(RecoverableSecurityException e) {
                    Log.d(TAG, "Couldn't delete media row because this app doesn't have security " +
                            "access to external storage.");
                    Crash.report(e);
                    Log.d(TAG, e.toString());
                }

            } else {
                context.getContentResolver().delete(uri, null, null);
            }
        }
    }


    /**
     * Looks up the database once, from the application context, and reuses it afterwards.
     */
    public MediaDao mediaDao() {
        if (db == null) {
            Evrinix2 evrinix2 = (Evrinix2) this.context.getApplicationContext();
            db = evrinix2.getDatabase();
        }
        return db.mediaDao();
    }

    /**
     * Resolves in order: the cached entity, then a lookup by Uri string, then a newly inserted
     * row. It can still return null if the insert produced no row.
     */
    public MediaEntity mediaEntity() {
        if (mediaEntity != null) { return mediaEntity; }

        mediaEntity = mediaDao().x_findByMediaStoreUri(uri.toString());
        if (mediaEntity == null) {
            createMediaEntity();
        }
        return mediaEntity;
    }

    /**
     * The new row takes its MediaStore dates from the attribute getters and starts as INITIALIZED.
     */
    private void createMediaEntity() {
        MediaEntity newMediaEntity = new MediaEntity();
        List<MediaEntity> newMediaEntities = new ArrayList<>();
        newMediaEntity.setMediaStoreUri(uri.toString());
        newMediaEntity.setMediaStoreDateAdded(this.dateAdded());
        newMediaEntity.setMediaStoreDateModified(this.dateModified());
        newMediaEntity.setMediaStoreDateTaken(this.dateTaken());
        newMediaEntity.setStatus(StatusType.INITIALIZED);
        newMediaEntities.add(newMediaEntity);
        long[] inserts = mediaDao().insertAll(newMediaEntities);
        // The row is re-read only when insertAll returned a positive row id. A non-positive id
        // leaves mediaEntity null.
        if (inserts.length > 0 && inserts[0] > 0) {
            mediaEntity = mediaDao().x_findByMediaStoreUri(uri.toString());
        }
    }

    private void updateMediaEntity() {
        mediaDao().update(mediaEntity());
    }

    /**
     * Both setters act on the same cached entity, so a single update writes the path and the
     * status together.
     */
    public void updateAppPathAndStatus(String appPath, StatusType newStatus) {
        mediaEntity().setAppPath(appPath);
        mediaEntity().setStatus(newStatus);
        mediaDao().update(mediaEntity);
    }

    public String getAttribute(String field) {
        if (media == null) { setMedia(); }
        if (media == null) { return null; }
        return media.get(field);
    }

    public long dateAdded() {
        String dateAdded = getAttribute(MediaColumns.DATE_ADDED);
        // The literal string "null" is treated the same as a missing value.
        if (dateAdded == null || dateAdded.equals("null")) {
            return 0L;
        } else {
            return Long.parseLong(dateAdded);
        }
    }
    public long dateModified() {
        String dateModified = getAttribute(MediaColumns.DATE_MODIFIED);
        if (dateModified == null || dateModified.equals("null")) {
            return 0L;
        } else {
            return Long.parseLong(dateModified);
        }
    }
    /**
     * Uses the DATE_TAKEN column that matches the item's type, and returns 0 for any other type.
     */
    public long dateTaken() {
        String dateTaken = null;
        if (isImage()) {
            dateTaken = getAttribute(ImageColumns.DATE_TAKEN);
        } else if (isVideo()) {
            dateTaken = getAttribute(VideoColumns.DATE_TAKEN);
        }
        if (dateTaken == null || dateTaken.equals("null")) {
            return 0L;
        } else {
            return Long.parseLong(dateTaken);
        }
    }
    /**
     * A dateTaken of 0 means missing, so dateAdded, which is in seconds, is returned instead in
     * milliseconds.
     */
    public long dateTakenOrAdded() {
        Long dateTaken = dateTaken();
        // For example, a dateTaken of 0 with a dateAdded of 1,700,000,000 returns
        // 1,700,000,000,000.
        return dateTaken == 0L ? dateAdded() * 1000 : dateTaken;
    }
    public String path() {
        return getAttribute(MediaColumns.DATA);
    }
    /**
     * The File is cached after the first call. It is null when there is no path.
     */
    public File file() {
        if(file != null) {return file;}
        if(path() == null || path().isEmpty()) { return file; }
        file = new File(path());
        return file;
    }
    public String title() {
        return getAttribute(MediaColumns.TITLE);
    }
    public String type() {
        if(type != null) { return type; }
        // Caches only a non-null type, so a null from getType is asked for again on the next call.
        return uri != null ? this.type = context.getContentResolver().getType(this.uri) : null;
    }
    public boolean isImage() {
        // The whole string must match, so any MIME type beginning "image/" counts.
        return type() != null && type().matches("^image/.*");
    }
    public boolean isVideo() {
        return type() != null && type().matches("^video/.*");
    }
    /**
     * Calling this creates the entity row if it does not exist yet.
     */
    public boolean shouldBeUploaded() {
        return mediaEntity().getStatus() == StatusType.INITIALIZED;
    }

    public void copyToFound() {
        // Reads the field this.file directly, so file() must have been called first. The copy is
        // named from the time and the original name, for example 1700000000000--IMG_1.jpg.
        String foundPath = util.getFoundFolder() + File.separator + this.dateTakenOrAdded() + "--" + this.file.getName();
        File foundFile = new File(foundPath);
        // Captured here because setMedia below resets the cached file to null.
        File original = this.file;
        FileUtils.copy(original, foundFile);
        // Reloaded before the MediaStore row is deleted: the MediaStore knows no type for a
        // deleted item.
        boolean isMedia = setMedia();
        // The original and its MediaStore row are removed only once the copy exists.
        if(foundFile.exists()) {
            this.deleteFromContentResolver();
            original.delete();
            this.file = foundFile;
        }

        // The entity is updated only when the reload found an image or video. Its app path keeps
        // just the copy's file name.
        if(isMedia) {
                mediaEntity().setStatus(StatusType.FOUND);
                mediaEntity().setAppPath(foundFile.getName());
                updateMediaEntity();
        }

        UploadStats uploadStats = new UploadStats(context);
        // Signals that the waiting statistics may have changed after the move.
        uploadStats.waitingUpdated();
    }

}
