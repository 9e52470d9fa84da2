package com.evrinix.android.evrinix2.utils;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.db.entities.LabelEntity;

import java.util.ArrayList;

import org.json.JSONArray;

public class LabelsLoader extends AsyncTaskLoader<ArrayList<LabelEntity>> {

    private ArrayList<LabelEntity> labels;
    private Evrinix2 app;
    private static final String TAG = "LabelsLoader";

    public LabelsLoader(Context context) {
        super(context);
        app = (Evrinix2) context.getApplicationContext();
    }

    @Override
    public ArrayList<LabelEntity> loadInBackground() {

        int locationID = app.getUserPreferences().getLocationId();
        // "Z" is always appended, so an empty stored value becomes "Z" (length 1) and takes the
        // full-download branch below.
        String last_updated = app.getUserPreferences().getLastUpdated() + "Z";

        if (last_updated.length() > 4) {
            Log.d(TAG, "last updated!=null: " + last_updated + " lastUpdated length: " + last_updated.length());
            // A location id of 0 requests labels across all locations instead of one.
            if (locationID != 0) {
                Log.d(TAG, "last updated!=null locationID: " + locationID + " last_updated: " + last_updated);
                app.getLocationSettings().setLabelsFromLastUpdatedJSONArray(app.getApiManager().getLabels().by_location_and_last_updated(String.valueOf(locationID), last_updated));
            } else {
                Log.d(TAG, "last updated!=null locationID is null");
                app.getLocationSettings().setLabelsFromLastUpdatedJSONArray(app.getApiManager().getLabels().by_last_updated(last_updated));
            }
        } else {
            Log.d(TAG, "last updated==null: " + last_updated + " location id: " + locationID);
            if (locationID != 0) {
                Log.d(TAG, "locationID" + locationID);
                app.getLocationSettings().setLabelsFromJSONArray(app.getApiManager().getLabels().by_location_id(String.valueOf(locationID)));
                Log.d(TAG, "loadInBackground: finished setLabelsFromJSONArray()");
            } else {
                 app.getLocationSettings().setLabelsFromJSONArray(app.getApiManager().getLabels().all());
            }
        }

        ArrayList<LabelEntity> res = new ArrayList<>();
        // The labels are stored through the location settings; an empty list is returned here.
        Log.d(TAG, "loadInBackground: returning res");
        return res;
    }

    /**
     * The network requests run on the calling thread; only the local deletion is handed to the
     * disk executor. The last-updated fallback gets the same appended "Z".
     */
    public void deleteExpiredLabels() {
        int locationID = app.getUserPreferences().getLocationId();
        String lastDestroyed = app.getUserPreferences().getLastDestroyed() + "Z";
        // An empty stored value gives "Z" (length 1), which triggers the fallback.
        if (lastDestroyed.length() < 4) {
            lastDestroyed = app.getUserPreferences().getLastUpdated() + "Z";
        }
        if (lastDestroyed.length() < 4) return;

        final JSONArray deletedLabels;
        Log.d(TAG, "deleteExpiredLabels: Requesting deleted labels");
        if (locationID != 0) {
            deletedLabels = app.getApiManager().getLabels().deleted_after_for_location(String.valueOf(locationID), lastDestroyed);
        } else {
            deletedLabels = app.getApiManager().getLabels().deleted_after(lastDestroyed);
        }
        Log.d(TAG, "deleteExpiredLabels: Deleted labels received");
        app.getAppExecutors().diskIO().execute(() -> app.getLocationSettings().deleteLabelsFromLastUpdatedJSONArray(deletedLabels));

    }

    // Handles a request to start the Loader.
    @Override
    protected void onStartLoading() {
        // labels is set only in deliverResult, and loadInBackground returns an empty list. After
        // the first load, a restart redelivers that empty list without fetching again.
        if (labels == null) {
            // Kick off a new background load.
            forceLoad();
        } else {
            // If labels were already loaded, deliver them.
            deliverResult(labels);
        }
    }

    // Keeps the result and sends it to the registered listener if the loader is started.
    @Override
    public void deliverResult(ArrayList<LabelEntity> data) {
        // Cached even while stopped, so onStartLoading can redeliver without reloading.
        this.labels = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

}
