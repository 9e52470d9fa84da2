/*
 * Finds images and videos added to the MediaStore since a given time and wraps each one in a
 * Media. since() builds a collection and runs the scan, which queries external and internal
 * storage for both photos and videos. Each of those four queries is repeated for every whitelisted
 * folder pattern, skips the app's own media folder, and turns row ids into content Uris. Uris
 * found more than once are reduced to one, and getMedia returns the resulting list.
 */
package com.evrinix.android.evrinix2.models;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.evrinix.android.evrinix2.utils.Crash;
import com.evrinix.android.evrinix2.utils.Metadata;
import com.evrinix.android.evrinix2.utils.Util;
import com.google.android.gms.common.util.ArrayUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class MediaCollection {
    private final static String TAG = "MediaCollection";

    /**
     * Filled once by the scan. getMedia hands out this same list, not a copy.
     */
    private final List<Media> media = new ArrayList<>();
    private final Context context;
    private final String[] folderWhiteList;

    /**
     * millis is in milliseconds. A value of 0 or less gives an empty collection.
     */
    public static MediaCollection since(long millis, Context context) {
        MediaCollection mediaCollection = new MediaCollection(context);
        mediaCollection.getMediaAddedSince(millis);
        return mediaCollection;
    }

    public MediaCollection(Context context) {
        Log.d(TAG, "Initializing MediaCollection");
        this.context = context;
        // Regexes are matched case-insensitively against DATA. The first pattern is anchored at
        // the absolute DCIM path; the others match anywhere. An item matching several patterns is
        // added once.
        folderWhiteList = new String[]{
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                        .getAbsolutePath() + "/.*",
                ".*/DCIM/.*",
                ".*/Pictures/.*"
        };
    }

    /**
     * Scans in a fixed order: external images, internal images, external videos, internal videos.
     */
    private void getMediaAddedSince(long timeMs) {
        List<Uri> uris = new ArrayList<>();
        // no scan without a start time
        if (timeMs <= 0L) { return; }

        uris.addAll(
                getUrisAddedSince(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, timeMs, Metadata.MediaType.PHOTO)
        );
        uris.addAll(
                getUrisAddedSince(MediaStore.Images.Media.INTERNAL_CONTENT_URI, timeMs, Metadata.MediaType.PHOTO)
        );
        uris.addAll(
                getUrisAddedSince(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, timeMs, Metadata.MediaType.VIDEO)
        );
        uris.addAll(
                getUrisAddedSince(MediaStore.Video.Media.INTERNAL_CONTENT_URI, timeMs, Metadata.MediaType.VIDEO)
        );

        // The LinkedHashSet drops Uris found by several patterns and keeps them in first-seen
        // order.
        for(Uri uri: new LinkedHashSet<>(uris)) {
            media.add(new Media(uri, context));
        }
    }


    private List<Uri> getUrisAddedSince(Uri storage, long timeMs, Metadata.MediaType type) {
        List<Uri> uris = new ArrayList<>();
        try {
            String dateTakenColumn = null;
            String idColumn = null;
            // Both media types passed here use the same _ID and DATE_TAKEN columns.
            if (type.equals(Metadata.MediaType.PHOTO) ||
                    type.equals(Metadata.MediaType.VIDEO)
            ) {
                dateTakenColumn = MediaStore.MediaColumns.DATE_TAKEN;
                idColumn = MediaStore.MediaColumns._ID;
            }
            String[] projection = {
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DATE_ADDED,
                    dateTakenColumn,
                    idColumn
            };
            Util util = new Util(context);
            // SUBSTR takes the first ten characters of DATE_ADDED, which is in seconds. The bound
            // argument is timeMs/1000 as a string, so timeMs 1,700,000,000,500 gives "1700000000".
            String selection_clause =
                    "SUBSTR(" + MediaStore.MediaColumns.DATE_ADDED + ", 1, 10) >= ? AND " +
                    // ignore files in this app's media folder
                    MediaStore.MediaColumns.DATA + " NOT LIKE ?";
            // The trailing % turns the second argument into a prefix match, so everything under
            // the app's media folder is excluded.
            String[] selection_args = new String[]{ String.valueOf(timeMs/1000L), util.getMediaFolder() + "%"};

            // Each pattern is queried separately, so an item under DCIM can be returned by several
            // patterns.
            for(String folder: folderWhiteList) {
                uris.addAll(
                        scanFolder(
                                storage,
                                folder,
                                MediaStore.MediaColumns.DATA,
                                dateTakenColumn,
                                idColumn,
                                projection,
                                selection_clause,
                                selection_args
                        )
                );
            }
        } catch(IllegalArgumentException e) {
            Crash.report(e);
        }

        return uris;
    }

    private List<Uri> scanFolder(
            Uri storage,
            String path,
            String pathColumn,
            String dateTakenColumn,
            String idColumn,
            String[] projection,
            String selectionClause,
            String[] selectionArgs
    ) {
        List<Uri> uris = new ArrayList<>();
        // Reassigning the parameters leaves the caller's clause and arguments unchanged, so every
        // folder pattern starts from the same base filter. Upper-casing both sides makes the match
        // case-insensitive.
        selectionClause += " AND UPPER(" + pathColumn + ") REGEXP UPPER(?)";
        selectionArgs = ArrayUtils.concat(selectionArgs, new String[] {path});
        // Rows come back oldest-taken first, and that order carries into the Uri list.
        String sortOrder = dateTakenColumn + " ASC";
        Cursor cursor = context.getContentResolver().query(
                storage,
                projection,
                selectionClause,
                selectionArgs,
                sortOrder,
                null
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The row's _ID, appended to the collection Uri, forms the item's content Uri.
                long id = cursor.getLong(cursor.getColumnIndex(idColumn));
                Uri contentUri = ContentUris.withAppendedId(
                        storage, id);
                uris.add(contentUri);
            }
            cursor.close();
        }
        return uris;
    }

    public List<Media> getMedia() {
        return this.media;
    }

}
