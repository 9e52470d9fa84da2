package com.evrinix.android.evrinix2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import com.evrinix.android.evrinix2.Evrinix2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Writes scaled-down JPEG copies of photos (thumbnails and the location's full size).
 */
public class PhotoResizer {
    private static final String TAG = "PhotoResizer";

    /** The EXIF attributes a copy keeps from its source. */
    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_SUBSEC_TIME,
            ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, ExifInterface.TAG_SUBSEC_TIME_DIGITIZED,
            ExifInterface.TAG_OFFSET_TIME, ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
    };

    /**
     * Writes at destPath a JPEG of source with at most the given megapixels (never scaled up), with
     * the source's EXIF, file time and metadata. Then stores the outcome in success and notifies
     * whoever waits on it.
     */
    public static void resizePhoto(File source, String destPath, int megapixels, Context context,
                                   AtomicReference<Boolean> success) {
        boolean result = false;
        File dest = new File(destPath);
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
            if (bitmap != null) {
                double scale = Math.sqrt(megapixels * 1000000.0 / ((double) bitmap.getWidth() * bitmap.getHeight()));
                if (scale < 1) {
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            Math.max(1, (int) (bitmap.getWidth() * scale)),
                            Math.max(1, (int) (bitmap.getHeight() * scale)), true);
                }
                try (OutputStream out = new FileOutputStream(dest)) {
                    result = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                if (result) {
                    Evrinix2 app = (Evrinix2) context.getApplicationContext();
                    copyExif(source, dest, app);
                    dest.setLastModified(source.lastModified());
                    app.getMetadata().setMegaPixels(dest);
                }
            }
        } catch (IOException | RuntimeException e) {
            Crash.reportWithMessage(e, "Resizing " + source.getName() + " failed");
            result = false;
        }
        if (!result) {
            //noinspection ResultOfMethodCallIgnored
            dest.delete();
        }
        synchronized (success) {
            success.set(result);
            success.notifyAll();
        }
    }

    /**
     * The source's metadata goes into the copy's EXIF user comment, where Metadata reads it for a
     * photo that has no metadata file of its own.
     */
    private static void copyExif(File source, File dest, Evrinix2 app) throws IOException {
        ExifInterface from = new ExifInterface(source.getAbsolutePath());
        ExifInterface to = new ExifInterface(dest.getAbsolutePath());
        for (String tag : EXIF_TAGS) {
            String value = from.getAttribute(tag);
            if (value != null) {
                to.setAttribute(tag, value);
            }
        }
        to.setAttribute(ExifInterface.TAG_USER_COMMENT, app.getMetadata().getJSONMetadata(source).toString());
        to.saveAttributes();
    }

    /** Width × height / 1,000,000 of an image; 0 for a file that is not one. */
    public static double getMegaPixels(File file) {
        if (!FileUtils.isPhotoFileExtension(file.getName())) {
            return 0;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return 0;
        }
        return (double) options.outWidth * options.outHeight / 1000000.0;
    }

    /** The file's name without its leading "thumb-". */
    public static String trimThumbPrefix(File file) {
        return file.getName().replaceFirst("^thumb-", "");
    }
}
