package com.evrinix.android.evrinix2.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.evrinix.android.evrinix2.BuildConfig;
import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.db.AppDatabase;
import com.evrinix.android.evrinix2.db.entities.LabelLogEntity;
import com.evrinix.android.evrinix2.db.entities.TagEntity;
import com.googlecode.mp4parser.boxes.apple.AppleCommentBox;
import com.googlecode.mp4parser.util.Path;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Metadata {

    private static final String TAG = "Metadata";

    private static final String HEADER_ACQUIRED = "acquired";
    private static final String HEADER_APP_VERSION = "app_version";
    private static final String HEADER_ASPECT = "aspect_ratio";
    public static final String HEADER_CAMERA_ID = "camera_id";
    public static final String HEADER_CREATED_AT = "created_at";
    private static final String HEADER_DEVICE_MODEL = "device_model";
    private static final String HEADER_FILENAME = "filename";
    private static final String HEADER_HEIGHT = "height";
    public static final String HEADER_LABEL_IDS = "labels";
    public static final String HEADER_LABEL_NAMES = "label_names";
    public static final String HEADER_LOCATION = "location_id";
    public static final String HEADER_MEGAPIXELS = "megapixels";
    private static final String HEADER_NETWORK = "network";
    private static final String HEADER_ORIENTATION = "orientation";
    private static final String HEADER_OS_VERSION = "os_version";
    public static final String HEADER_TAGS = "tags";
    private static final String HEADER_TIMEZONE = "timezone";
    public static final String HEADER_UPLOADED_AT = "uploaded_at";
    private static final String HEADER_UPLOAD_TYPE = "upload_type";
    private static final String HEADER_WIDTH = "width";

    public static Evrinix2 app = null;
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat SERVER_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);

    public Metadata(Evrinix2 evrinix2) { app = evrinix2; }


    /**
     * Media types.
     */
    public enum MediaType {
        PHOTO, VIDEO, UNKNOWN
    }

    /**
     * Return media type based on the file's extension.
     */
    public static MediaType getMediaType(String filename) {
        if (FileUtils.isPhotoFileExtension(filename)) {
            return MediaType.PHOTO;
        } else if (FileUtils.isVideoFileExtension(filename)) {
            return MediaType.VIDEO;
        }

        return MediaType.UNKNOWN;
    }

    /**
     * Return media type based on the file's extension.
     */
    public static MediaType getMediaType(File file) {
        return getMediaType(file.getName());
    }


    /**
     * Get the JSON object with the media metadata for this file, be it a photo or a video.
     * Get the metadata in either the cache folder or the saved metadata for that photo.
     * @return JSONObject with metadata.
     */
    public JSONObject getJSONMetadata(File file) {
        // read metadata from cache folder
        String fileExtension = FileUtils.getFileExtensionForFilename(file.getName());
        // The $ anchors the match at the end of the name, so only the trailing extension is
        // swapped for "json". writeMediaMetadata and Util.deleteAllVersionsOf build the same path
        // inside the metadata folder, so they must change together or reads will miss what was
        // written.
        String path = app.getUtil().getMetadataFolder() + File.separator + file.getName().replaceAll(fileExtension + "$", "json");
        File metadataFile = new File(path);

        JSONObject object = new JSONObject();
        try {
            // An empty metadata file counts as missing, so metadata is then read from the legacy
            // store instead.
            if (metadataFile.exists() && metadataFile.length() > 0) {
                StringBuilder text = new StringBuilder((int) metadataFile.length());
                Scanner scanner = new Scanner(metadataFile);
                String line = null;
                while (scanner.hasNextLine()) {
                    text.append(scanner.nextLine() + System.lineSeparator());
                    // Holds all text read so far; it is parsed once, after the last line.
                    line = text.toString();
                }
                scanner.close();
                object = new JSONObject(line);
            } else {
                object = getLegacyMetadata(file); // fall back to older way of storing metadata.
            }
        } catch (FileNotFoundException | JSONException e) {
            // On a read or parse failure, the error is reported and the object returned stays
            // empty, so callers can still add keys to it.
            Crash.report(e);
        }
        return object;
    }


    /**
     * Get the metadata for this media file, be it a photo or a video. This is the older way
     * metadata was stored, so use this as a fallback if metadata cannot be found in the cache folder.
     * @return JSONObject with metadata.
     */
    private JSONObject getLegacyMetadata(File file) {
        JSONObject object = new JSONObject();
        MediaType mediaType = getMediaType(file);
        try {
            // Files that are neither photo nor video get an empty object.
            if (mediaType == MediaType.PHOTO) {
                object = getLegacyPhotoMetadata(file);
            } else if (mediaType == MediaType.VIDEO) {
                object = getLegacyVideoMetadata(file);
            }
        } catch (IOException e) {
            Crash.report(e);
        }
        return object;
    }


    /**
     * Get the metadata saved for this photo through ExifInterface.
     * @param file - photo to read Exif from.
     */
    private JSONObject getLegacyPhotoMetadata(File file) throws IOException {
        JSONObject object = new JSONObject();
        // FileNotFoundException is an IOException and is reported by getLegacyMetadata. The
        // IllegalStateException below is unchecked and reaches the caller.
        if (!file.exists()) {
            throw new FileNotFoundException("File " + file.getPath() + " does not exist");
        } else if (!file.canRead()) {
            throw new IllegalStateException("No read permissions to file " + file.getPath());
        }

        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        String exifComment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
        // A photo with no user comment yields an empty object.
        if (exifComment != null) {
            try {
                object = new JSONObject(exifComment);
            } catch (JSONException e) {
                Crash.report(e);
            }
        }
        return object;
    }


    /**
     * Get the metadata saved for this video file through IsoFile.
     * @param file - video to read metadata from.
     */
    private JSONObject getLegacyVideoMetadata(File file) throws IOException {
        JSONObject metadata = new JSONObject();
        if (!file.exists()) {
            throw new FileNotFoundException("File " + file.getPath() + " does not exist");
        } else if (!file.canRead()) {
            throw new IllegalStateException("No read permissions to file " + file.getPath());
        }

        // this is the comment metadata for this video
        IsoFile isoFile = new IsoFile(file.getPath());
        // Takes the ©cmt atom under the first moov, udta and meta boxes. Any level that is absent
        // leaves commentBox null.
        AppleCommentBox commentBox = (AppleCommentBox) Path.getPath(isoFile, "/moov[0]/udta[0]/meta[0]/ilst/©cmt");
        String comment = null;
        if (commentBox != null) {
            comment = commentBox.getValue();
        }
        isoFile.close();

        // An empty comment yields an empty object rather than a parse error.
        if (comment != null && comment.length() > 0) {
            try {
                metadata = new JSONObject(comment);
            } catch (JSONException e) {
                Crash.report(e);
            }
        }

        return metadata;
    }


    /**
     * Builds a metadata object ready to upload to cloud. The metadata is
     * taken from the local file describing the media item.
     *
     * @param file - media the metadata represents.
     */
    public ObjectMetadata getObjectMetadata(File file) {
        JSONObject jsonMetaData = getJSONMetadata(file);

        ObjectMetadata metadata = new ObjectMetadata();
        // Add user metadata one by one, only for the known keys present in the local metadata object.

        try {
            // Only these keys become user metadata. HEADER_ACQUIRED and HEADER_LABEL_NAMES are not
            // listed, so they stay in the local file. Every value is sent as its toString().
            String[] keys = {
                    HEADER_LOCATION, HEADER_CAMERA_ID,
                    HEADER_FILENAME, HEADER_TAGS, HEADER_LABEL_IDS, HEADER_TIMEZONE, HEADER_UPLOADED_AT,
                    HEADER_UPLOAD_TYPE, HEADER_CREATED_AT, HEADER_MEGAPIXELS, HEADER_APP_VERSION, HEADER_DEVICE_MODEL,
                    HEADER_OS_VERSION, HEADER_WIDTH, HEADER_HEIGHT, HEADER_ASPECT, HEADER_ORIENTATION,
                    HEADER_NETWORK
            };
            for (String key : keys) {
                if (jsonMetaData.has(key)) {
                    metadata.addUserMetadata(key, jsonMetaData.get(key).toString());
                }
            }
        } catch (JSONException e) {
            Crash.report(e);
        }

        return metadata;
    }


    /**
     * Recursively find the first media header box (mdhd) that has a creation time.
     */
    private static Box getMediaHeaderBox(Container box) {
        if (null == box) { return null; }

        for (Box childBox : box.getBoxes()) {
            // An mdhd box with no creation time is skipped and the depth-first search goes on, so
            // the result is the first dated mdhd in box order.
            if ((null != childBox) && childBox.getType().equals("mdhd")) {
                if (((MediaHeaderBox) childBox).getCreationTime() != null) { return childBox; }
            } else if (childBox instanceof Container) {
                Box retVal = getMediaHeaderBox((Container) childBox);
                if (retVal != null) { return retVal; }
            }
        }

        return null;
    }


    /**
     * Add media metadata for this file based on the information it represents
     * combined with stuff we can access locally.
     */
    public boolean applyMetadata(File file) throws IOException {
        // The timezone recorded is the device default at the time of this call.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        final TimeZone timeZone = calendar.getTimeZone();
        String cameraId = String.valueOf(app.getUserPreferences().getCameraId());
        String locationId = String.valueOf(app.getUserPreferences().getLocationId());
        // Any file that is not a photo, including UNKNOWN, is labelled "Video".
        String uploadType = getMediaType(file) == MediaType.PHOTO ? "Photo" : "Video";
        String uploadedAt = SERVER_DATE_FORMAT.format(new Date());

        Date createdAtDate = new Date(file.lastModified());
        // Math.rint rounds to the nearest whole number, with ties going to the even one, but still
        // gives a double: 12.5 becomes "12.0" and 13.5 becomes "14.0".
        String megaPixels = String.valueOf( Math.rint( PhotoResizer.getMegaPixels(file) ) );

        if (uploadType.equals("Video")) {
            IsoFile isoFile = new IsoFile(file.getAbsolutePath());
            Box mdhdBox = getMediaHeaderBox(isoFile);
            isoFile.close();
            if (null != mdhdBox) {
                Date d = ((MediaHeaderBox) mdhdBox).getCreationTime();
                // Only a positive timestamp replaces the file's modification date.
                if (d.getTime() > 0) {
                    createdAtDate = d;
                }
            }
        }

        String createdAt = SERVER_DATE_FORMAT.format(createdAtDate);

        // getTakenAt falls back to lastModified. Setting it here means a file without an EXIF date
        // resolves to this same created date.
        file.setLastModified(createdAtDate.getTime());

        ArrayList<String> tagNames = new ArrayList<>();
        List<TagEntity> current_tags = AppDatabase.getDb().tagDao().x_getAll();
        for (TagEntity tag : current_tags) { tagNames.add(tag.getName()); }

        // Existing metadata is loaded first so that keys not set below, such as HEADER_ACQUIRED,
        // survive. put() overwrites the keys that are set.
        final JSONObject metadata = getJSONMetadata(file);
        try {
            metadata.put(HEADER_LOCATION, locationId);
            metadata.put(HEADER_CAMERA_ID, cameraId);
            metadata.put(HEADER_FILENAME, file.getName());
            metadata.put(HEADER_TAGS, TextUtils.join(",", tagNames));
            metadata.put(HEADER_TIMEZONE, timeZone.getID());
            metadata.put(HEADER_UPLOADED_AT, uploadedAt);
            metadata.put(HEADER_UPLOAD_TYPE, uploadType);
            metadata.put(HEADER_CREATED_AT, createdAt);
            metadata.put(HEADER_MEGAPIXELS, megaPixels);

            // Use the date taken from the EXIF metadata
            Date takenAt = getTakenAt(file);
            // Replaces the value put at the created_at step above. When there is no EXIF date,
            // getTakenAt returns the modification date set earlier, so the value is the same.
            metadata.put(HEADER_CREATED_AT, SERVER_DATE_FORMAT.format(takenAt));
            try {
                // A missing width or height makes parseInt throw, and the catch below skips the
                // dimensions. Orientation is put before that. If orientation is null, org.json's
                // put removes the key.
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                metadata.put(HEADER_ORIENTATION, orientation);
                int width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
                int height = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
                float aspect = (float)width / (float)height;
                String strAspect = String.valueOf(aspect);
                // Keeps at most two digits after the point: 4000/3000 = 1.3333334 becomes "1.33",
                // and 1.5 stays "1.5".
                strAspect = strAspect.substring(0, Math.min(strAspect.length(), strAspect.indexOf(".") + 3)); // up to 2 chars after decimal point
                metadata.put(HEADER_WIDTH, String.valueOf(width));
                metadata.put(HEADER_HEIGHT, String.valueOf(height));
                metadata.put(HEADER_ASPECT, strAspect);
            } catch (Exception e) {
                // dimensions are left out when the EXIF data lacks them
            }

            /// Things we add from the current carrying device
            metadata.put(HEADER_DEVICE_MODEL, getDeviceName());
            metadata.put(HEADER_APP_VERSION, BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
            metadata.put(HEADER_OS_VERSION, "Android " + Build.VERSION.RELEASE + "; API " + Build.VERSION.SDK_INT);
            // Any connection other than wifi is recorded as "cell".
            String network = new Util(app.getApplicationContext()).networkIsWifi(app.getApplicationContext()) ? "wifi" : "cell";
            metadata.put(HEADER_NETWORK, network);

            // media marked as acquired gets labels for the current time,
            // otherwise labels are based on the time the media was taken
            long timestamp = new Date().getTime();
            // Imported media gets the labels active now. Other media gets the labels active when
            // it was taken.
            if (!metadata.has(HEADER_ACQUIRED)) {
                timestamp = getTakenAt(file).getTime();
            }
            LabelLogEntity activeLabel = app.getDatabase().labelLogDao().x_getActiveLabels(timestamp);
            if (activeLabel != null) {
                metadata.put(HEADER_LABEL_IDS, activeLabel.getIds());
                metadata.put(HEADER_LABEL_NAMES, activeLabel.getNames());
            	Log.d(TAG, "tagged " + file.getName() + " with \"" + activeLabel.getNames() + "\"");
            }
        } catch (JSONException e) {
            Crash.report(e);
        }

        writeMediaMetadata(file, metadata);

        // Metadata is written either way. True means both the camera id and the location id are
        // set to 1 or more.
        return app.getUserPreferences().getCameraId() >= 1 && app.getUserPreferences().getLocationId() >= 1;
    }


    public void setImported(File file) {
        JSONObject metadata = getJSONMetadata(file);
        try {
            // applyMetadata checks this key to choose the timestamp used for the label lookup.
            metadata.put(HEADER_ACQUIRED, "imported");
            writeMediaMetadata(file, metadata);
        } catch (JSONException e) {
            Crash.report(e);
        }
    }

    public void setMegaPixels(File file) {
        JSONObject metadata = getJSONMetadata(file);
        try {
            metadata.put(HEADER_MEGAPIXELS, String.valueOf( Math.rint( PhotoResizer.getMegaPixels(file) ) ) );
            writeMediaMetadata(file, metadata);
        } catch (JSONException e) {
            Crash.report(e);
        }
    }


    /**
     * Unique device name encoding the manufacturer name and the device model.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A case-insensitive check, so a model name that already starts with the manufacturer is
        // not prefixed a second time.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }


    /**
     * Get the date when the picture was taken from ExifInterface if available,
     * otherwise the file's last modification timestamp.
     */
    @SuppressLint("SimpleDateFormat")
    private Date getTakenAt(File forFile) throws IOException {
        Date takenAtDate;
        // Matches EXIF's colon-separated date with the sub-second part appended below. It is
        // parsed in the device's default timezone, because EXIF carries no zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss.SS", Locale.getDefault());
        // get the record last modified date
        Date lastModifiedDate = new Date(forFile.lastModified());

        ExifInterface exif = new ExifInterface(forFile.getAbsolutePath());
        String dateTimeOriginal = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        String subSec = exif.getAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL);
        // A missing sub-second value becomes "00" so that the string always has the fraction the
        // pattern expects.
        if (dateTimeOriginal != null && subSec == null)
            subSec = "00";
        if (dateTimeOriginal != null)
            dateTimeOriginal = dateTimeOriginal + "." + subSec;

        if (dateTimeOriginal != null) try {
            dateTimeOriginal = dateTimeOriginal.replace(" 24", " 00"); // hour 24 is mapped to 00
            try {
                takenAtDate = sdf.parse(dateTimeOriginal);
            } catch (ParseException e) {
                // some cameras display date as yyyy-mm-dd
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS", Locale.getDefault());
                // If this pattern also fails, the outer catch returns the file's modification
                // date.
                takenAtDate = sdf.parse(dateTimeOriginal);
            }
            if (takenAtDate == null) {
                takenAtDate = new Date();
            }
        } catch (ParseException e) {
            Log.d(TAG, "Couldn't parse takenAt date " + dateTimeOriginal);
            Crash.report(e);
            return lastModifiedDate;
        }
        else {
            // no exif meta data for date
            return lastModifiedDate;
        }

        return takenAtDate;
    }

    /**
     * Writes to a specific metadata file.
     */
    private void writeMediaMetadata(File forFile, JSONObject metadata) {
        try {
            String fileExtension = FileUtils.getFileExtensionForFilename(forFile.getName());
            String writePath = app.getUtil().getMetadataFolder() + File.separator + forFile.getName().replaceAll(fileExtension + "$", "json");
            // FileWriter replaces the whole file, so the full object is written every time.
            BufferedWriter bw = new BufferedWriter(new FileWriter(writePath));
            bw.write(metadata.toString());
            bw.close();
        } catch (IOException e) {
            Crash.report(e);
        }
    }

}
