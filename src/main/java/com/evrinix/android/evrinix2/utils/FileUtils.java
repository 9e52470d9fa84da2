/*
 * Static helpers for files on local storage and for content URIs: creating folders, copying,
 * moving and truncating files, copying streams, reading a content URI's display name, and
 * recognizing photos and videos. Most I/O failures are passed to Crash.report and not rethrown, so
 * callers get no exception and must check the files themselves. The photo and video tests both use
 * getFileExtensionForFilename and mimeTypeForFilename. They are combined in photoOrVideoFilter,
 * which drives walk's recursive search, and getNumFilesInFolder returns the size of that search's
 * result.
 */
package com.evrinix.android.evrinix2.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    private static final String TAG = "FileUtils";

    public static String getFolder(String targetLocation) {
        return ensureFolderExists(targetLocation).getAbsolutePath();
    }

    public static File ensureFolderExists(String targetLocation) {
        File folder = new File(targetLocation);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public static void copy(File sourceFile, File destFile) {
        // Does nothing for a null, missing or directory source, or for a null destination; an
        // existing destination file is overwritten from its start.
        if (sourceFile == null || !sourceFile.exists() || sourceFile.isDirectory()) {
            return;
        }
        if (destFile == null) {
            return;
        }

        FileChannel source = null;
        FileChannel destination = null;
        try (FileInputStream inStream = new FileInputStream(sourceFile);
             FileOutputStream outstream = new FileOutputStream(destFile)) {
            source = inStream.getChannel();
            destination = outstream.getChannel();
            long transferredAmount = 0;
            long remainingBytes = source.size();
            // transferTo may move fewer bytes than asked for, so the loop moves the position
            // forward and lowers the count. For example, with 10,000 bytes and a first transfer of
            // 8,192, the next call starts at 8,192 with 1,808 remaining.
            while (transferredAmount < remainingBytes) {
                long transferred = source.transferTo(transferredAmount, remainingBytes, destination);
                if (transferred > 0) {
                    transferredAmount += transferred;
                    remainingBytes -= transferred;
                }
            }
            if (source.isOpen()) {
                source.close();
            }
            if (destination.isOpen()) {
                destination.close();
            }
        } catch (FileNotFoundException e) {
            Crash.report(e);
        } catch (IOException e) {
            Crash.report(e);
        } catch (IllegalArgumentException e) {
            Crash.report(e);
        }
    }

    public static void move(File sourceFile, String fileUri) {
        sourceFile.renameTo(new File(fileUri));
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1. The input stream stays open for the caller
     * to close, while the output file is created or overwritten and then closed here.
     */
    public static void copyFileStream(InputStream inStream, File destFile) {
        try (OutputStream outStream = new FileOutputStream(destFile)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = inStream.read(buf)) > 0) {
                outStream.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            Crash.report(e);
        } catch (IOException e) {
            Crash.report(e);
        } catch (IllegalArgumentException e) {
            Crash.report(e);
        }
    }

    public static String getUriFilename(Uri selectedMediaUri, Context context) {
        String displayName = null;

        try {
            // Only the first row's DISPLAY_NAME column is read.
            Cursor returnCursor = context.getContentResolver().query(selectedMediaUri, null, null, null, null, null);
            if (returnCursor != null && returnCursor.moveToFirst()) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                displayName = returnCursor.getString(nameIndex);
                Log.i(TAG, "Display Name: " + displayName);
                returnCursor.close();
                if (displayName == null || displayName.length() < 1) {
                    // Falls back to the text after the last slash of the URI, so ".../images/42"
                    // gives "42".
                    displayName = selectedMediaUri.toString().substring(selectedMediaUri.toString().lastIndexOf('/') + 1);
                }
                return displayName;
            }
            if (returnCursor != null) {
                returnCursor.close();
            }
        } catch (IllegalArgumentException e) {
            Crash.report(e);
        }
        // Returns null when the query gives no row or throws IllegalArgumentException.
        return null;
    }

    public static void truncateFile(File file) {
        try {
            // Opened in append mode so that opening alone keeps the contents; truncate(0) then
            // cuts the file to zero length.
            FileChannel outChan = new FileOutputStream(file, true).getChannel();
            outChan.truncate(0);
            outChan.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "Tried to truncate file " + file.getName() + " which doesn't exist");
            Crash.report(e);
        } catch (IOException e) {
            Log.d(TAG, "Tried to truncate file " + file.getName() + " but hit IOException:");
            Crash.report(e);
        }
    }

    public static final FilenameFilter photoOrVideoFilter = (dir, name) -> FileUtils.isPhotoFileExtension(name) || FileUtils.isVideoFileExtension(name);

    public static boolean isPhotoFileExtension(String inputFilename) {
        String filename = inputFilename.toLowerCase();
        String mimeType = mimeTypeForFilename(filename.toLowerCase());
        String ext = getFileExtensionForFilename(filename);
        return (mimeType != null && ext != null && (ext.matches("jpe?g|png|gif") || mimeType.matches("[Ii][Mm][Aa][Gg][Ee]/.*")));
    }

    public static boolean isVideoFileExtension(String inputFilename) {
        String filename = inputFilename.toLowerCase();
        String mimeType = mimeTypeForFilename(filename.toLowerCase());
        String ext = getFileExtensionForFilename(filename);
        return (mimeType != null && ext != null && (ext.matches("mp4|m4a") && mimeType.matches("[Vv][Ii][Dd][Ee][Oo]/.*")));
    }

    public static String getFileExtensionForFilename(String filename) {
        // The name is URI-encoded before MimeTypeMap parses it as a URL.
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(filename, "UTF-8"));
        if (ext == null || ext.length() < 1) {
            // Falls back to the text after the last dot. With no dot, lastIndexOf gives -1, so the
            // whole name is returned: "notes" gives "notes".
            ext = filename.substring(filename.lastIndexOf('.') + 1);
        }
        return ext;
    }

    private static String mimeTypeForFilename(String filename) {
        String mimeType = null, ext;
        ext = getFileExtensionForFilename(filename);
        if (ext != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return mimeType;
    }

    public static List<File> walk(File root, FilenameFilter filter) {
        // listFiles returns null when root is not a directory or cannot be read, and an empty list
        // is returned in that case.
        File[] list = root.listFiles();
        List<File> results = new ArrayList<>();

        if (list == null) {
            return results;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                // The search is depth-first, and directories whose names start with a dot are
                // skipped together with everything below them.
                if (!f.getName().startsWith(".")) {
                    results.addAll(walk(f, filter));
                }
            } else {
                if (f.exists()) {
                    if (filter.accept(f, f.getName())) {
                        results.add(f);
                    }
                }
            }
        }
        return results;
    }

    public static int getNumFilesInFolder(File folder) {
        // Counts photo and video files in the whole tree, leaving out dot-directories.
        return FileUtils.walk(folder, FileUtils.photoOrVideoFilter).size();
    }
}
