/*
 * Turns media store change notifications into queued runs of FoundMediaWorker. Both onChange
 * overloads feed one method that turns the changed URIs into strings, packs them under the
 * IMAGE_URIS key and enqueues unique work named FoundMediaWorker. The observer holds only the
 * application context, which WorkManager needs to find its instance.
 */
package com.evrinix.android.evrinix2.observers;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.evrinix.android.evrinix2.workers.FoundMediaWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Observes changes to image or video entries in the media store and starts the found media worker
 */
public class MediaCreationObserver extends ContentObserver {
    private static final String TAG = "MediaCreationObserver";

    private final Context applicationContext;

    public MediaCreationObserver(Context applicationContext) {
        // With a null handler, onChange is not posted to a Looper and runs on whichever thread
        // delivers the notification.
        super(null);
        this.applicationContext = applicationContext;
        Log.d(TAG, "MediaCreationObserver()");
    }

    @Override
    public void onChange(boolean selfChange) {
        Log.d(TAG, "onChange(boolean)");
        startFoundMediaWorker();
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Log.d(TAG, "onChange(boolean, Uri)");
        startFoundMediaWorker(uri);
    }

    private void startFoundMediaWorker() {
        // The older callback carries no URI, so the worker receives an empty IMAGE_URIS array.
        startFoundMediaWorker(Collections.emptyList());
    }

    private void startFoundMediaWorker(Uri uri) {
        startFoundMediaWorker(Arrays.asList(uri));
    }

    private void startFoundMediaWorker(Collection<Uri> uris) {
        Log.d(TAG, "startFoundMediaWorker");
        Log.d(TAG, "uris: " + uris.toString());
        List<String> stringUris = new ArrayList<>();
        for (Uri uri : uris) {
            stringUris.add(uri.toString());
        }
        Data data = new Data.Builder()
                .putStringArray("IMAGE_URIS", stringUris.toArray(new String[0]))
                .build();

        OneTimeWorkRequest foundMediaWorkRequest =
                new OneTimeWorkRequest.Builder(FoundMediaWorker.class)
                        .setInputData(data)
                        .build();

        // With KEEP, a request enqueued while work of this name is still pending or running is
        // dropped, so its URIs never reach a worker.
        WorkManager
                .getInstance(applicationContext)
                .enqueueUniqueWork("FoundMediaWorker", ExistingWorkPolicy.KEEP, foundMediaWorkRequest);
    }


}
