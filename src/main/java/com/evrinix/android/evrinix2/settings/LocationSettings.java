/*
 * Writes server JSON for locations, cameras, labels and the current user into the local database
 * tables. Each JSON object is turned by Gson into a hash map wrapped in an ApiObject, and entity
 * fields are copied from its getters. Full loads wipe a table and insert every parsed row, while
 * incremental label calls update rows by id or delete inactive ids. Label passes keep the newest
 * updated or destroyed timestamp seen and save it in user preferences. clearLabelsCache purges old
 * inactive and expired labels, and syncAllLocations throttles location fetches through a static
 * timestamp shared by every instance.
 */
package com.evrinix.android.evrinix2.settings;

import android.content.Context;
import android.util.Log;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.api.ApiObject;
import com.evrinix.android.evrinix2.db.AppDatabase;
import com.evrinix.android.evrinix2.db.entities.CameraEntity;
import com.evrinix.android.evrinix2.db.entities.LabelEntity;
import com.evrinix.android.evrinix2.db.entities.LabelLogEntity;
import com.evrinix.android.evrinix2.db.entities.LocationEntity;
import com.evrinix.android.evrinix2.db.entities.UserEntity;
import com.evrinix.android.evrinix2.utils.Crash;
import com.evrinix.android.evrinix2.utils.LabelLogUtils;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSettings {
    /**
     * Shared by all instances: setLatestUpdated parses server timestamps with it, and the same
     * pattern formats the last-updated and last-destroyed preferences. The pattern has no zone
     * field, so values are read and written in the device's default time zone.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final String TAG = "LocationSettings";
    /**
     * Epoch milliseconds of the last location sync. Because it is static, the ten-minute throttle
     * applies across all instances, and its start value of 0 lets the first call sync.
     */
    private static long lastLocationSync = 0;
    private final AppDatabase db;
    private Evrinix2 app;

    public LocationSettings(Context context) {
        this.app = (Evrinix2) context.getApplicationContext();
        db = ((Evrinix2) context.getApplicationContext()).getDatabase();
    }

    /**
     * Builds a map keyed by ApiObject id. A null array gives an empty map, an element that fails
     * to parse is reported and skipped, and a repeated id keeps the later object.
     */
    private static HashMap<Integer, ApiObject> hashMapFromJSONArray(JSONArray json){
        HashMap<Integer, ApiObject> apiObjects = new HashMap<>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                try {
                    ApiObject apiObject = apiObjectFromJSONObject(json.getJSONObject(i));
                    apiObjects.put(apiObject.getId(), apiObject);
                } catch (JSONException ex) {
                    Crash.report(ex);
                }
            }
        }
        return apiObjects;
    }
    /**
     * Gson reads the object's JSON text into a HashMap using the type from getBaseClass, and the
     * ApiObject then fills itself from that map.
     */
    private static ApiObject apiObjectFromJSONObject(JSONObject json){
        ApiObject apiObject = new ApiObject();
        Gson gson = new Gson();
        Type type = apiObject.getBaseClass();
        HashMap<String, Object> hashMap = gson.fromJson(json.toString(), type);
        apiObject.setFromHashMap(hashMap);
        return apiObject;
    }
    /**
     * A null array leaves both tables untouched. The same array is read twice: once for the
     * location objects and again for the "cameras" array nested in each one.
     */
    public void setLocationsAndCamerasFromJSONArray(JSONArray json) {
        if (json == null) return;

        HashMap<Integer, ApiObject> locationsMap = hashMapFromJSONArray(json);
        storeLocations(locationsMap);
        storeCameras(json);
    }

    /**
     * The cache is cleared even when the array is null.
     */
    public void setLabelsFromJSONArray(JSONArray json) {
        if (json != null)
            storeLabels(json);
        clearLabelsCache();
    }

    public void setLabelsFromLastUpdatedJSONArray(JSONArray json) {
        if (json != null)
            updateLabels(json);
        clearLabelsCache();
    }

    /**
     * A null or empty array does nothing, so the last-destroyed preference is left as it was.
     */
    public void deleteLabelsFromLastUpdatedJSONArray(JSONArray json) {
        if (json != null) {
            if (json.length() > 0)
                deleteLabels(json);
        }
    }

    public void clearLabelsCache() {
        Log.d(TAG, "clearLabelsCache()");
        // 60 × 24 × 60 × 60 × 1000 = 5,184,000,000 ms, which is more than an int can hold (about
        // 2.1 billion). The 60L literal makes the whole product a long.
        long dateInPast = 60L * 24 * 60 * 60 * 1000;//60 days ago
        // The cutoff is a date-only string in yyyy-MM-dd form, which the DAO deletes take as their
        // bound.
        String sixtyDaysAgo = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(new Date().getTime() - dateInPast ));
        //delete inactive and expired labels older than the cutoff date
        app.getDatabase().labelDao().deleteInactiveOlderThan(sixtyDaysAgo);
        app.getDatabase().labelDao().deleteExpiredOlderThan(sixtyDaysAgo);
    }

    /**
     * Replaces the whole location table: every row is deleted first, so an empty map leaves the
     * table empty.
     */
    private void storeLocations(HashMap<Integer, ApiObject> json) {
        db.locationDao().deleteAll();
        List<LocationEntity> locations = new ArrayList<>();

        for (ApiObject value : json.values()) {
            LocationEntity location = new LocationEntity();
            location.setId(value.getId());
            location.setName(value.getString("name"));
            location.setUsesLabels(value.getBoolean("uses_labels"));
            location.setUsesTags(value.getBoolean("uses_tags"));
            location.setUsesVideo(value.getBoolean("uses_video"));
            location.setPhotoResolution(value.getInt("photo_resolution"));

            locations.add(location);
        }
        db.locationDao().insertAll(locations);
    }

    /**
     * Cameras are read from the raw array because they sit nested inside each location object. A
     * location without a valid "cameras" array skips only its own cameras, and a bad camera skips
     * only itself. The table is cleared and insertAll is called even when nothing was parsed.
     */
    private void storeCameras(JSONArray json) {
        db.cameraDao().deleteAll();
        List<CameraEntity> cameras = new ArrayList<>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONArray cams = json.getJSONObject(i).getJSONArray("cameras");
                    for (int j = 0; j < cams.length(); j++) {
                        try {
                            ApiObject value = apiObjectFromJSONObject(cams.getJSONObject(j));
                            CameraEntity camera = new CameraEntity();
                            camera.setId(value.getId());
                            camera.setName(value.getName());
                            camera.setLocationId(value.getLocationId());
                            cameras.add(camera);
                        } catch (JSONException cameraError) {
                            Crash.report(cameraError);
                        }
                    }
                } catch (JSONException j) {
                    Crash.report(j);
                }
            }
        }
        db.cameraDao().insertAll(cameras);
    }

    /**
     * Upserts by id. An existing label is updated in place, so fields not set here keep their
     * stored values. New labels are collected and inserted in one batch after the loop. The newest
     * updated_at is saved only if at least one timestamp parsed, and then the cache is cleared and
     * the label log is written.
     */
    private void updateLabels(JSONArray json){
        List<LabelEntity> labels = new ArrayList<>();
        Log.d(TAG, "json length from update: " + json.length());
        Date latestUpdated = null;
        for (int i = 0; i < json.length(); i++) {
            try {
                ApiObject apiObject = apiObjectFromJSONObject(json.getJSONObject(i));
                LabelEntity label = db.labelDao().x_findById(apiObject.getId());
                if (label != null) {
                    label.setName(apiObject.getName());
                    label.setLocationId(apiObject.getLocationId());
                    label.setSystemStartsAt(apiObject.getSystemStartAt());
                    label.setExpiresAt(apiObject.getExpiresAt());
                    db.labelDao().x_update(label);
                    latestUpdated = setLatestUpdated(latestUpdated, apiObject.getUpdatedAt());
                } else {
                    LabelEntity newLabel = new LabelEntity();
                    newLabel.setId(apiObject.getId());
                    newLabel.setName(apiObject.getName());
                    newLabel.setLocationId(apiObject.getLocationId());
                    newLabel.setSystemStartsAt(apiObject.getSystemStartAt());
                    newLabel.setExpiresAt(apiObject.getExpiresAt());
                    labels.add(newLabel);
                    latestUpdated = setLatestUpdated(latestUpdated, apiObject.getUpdatedAt());
                }
            } catch (JSONException ex) {
                Crash.report(ex);
            }
        }
        db.labelDao().insertAll(labels);
        Log.d(TAG, "updateLabels iso time: " + latestUpdated);
        if (latestUpdated != null) {
            app.getUserPreferences().setLastUpdated(dateFormat.format(latestUpdated));
        }
        clearLabelsCache();
        LabelLogUtils.log(app);
    }
    /**
     * Collects label ids from getLabelId, not getId, and deletes only the labels the DAO treats as
     * inactive. The newest destroyed_at seen is tracked for the preference check below.
     */
    private void deleteLabels(JSONArray json){
        Log.d(TAG, "deleteLabels: start");
        List<Integer> ids =  new ArrayList<>();
        Date latestUpdated = null;
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                try {
                    ApiObject apiObject = apiObjectFromJSONObject(json.getJSONObject(i));
                    // A label id of zero or less is not added, but that entry's destroyed_at still
                    // counts toward the latest timestamp.
                    if(apiObject.getLabelId()>0)
                        ids.add(apiObject.getLabelId());
                    latestUpdated = setLatestUpdated(latestUpdated, apiObject.getDestroyedAt());
                } catch (JSONException ex) {
                    Crash.report(ex);
                }
            }
            if(ids.size()>0)
                app.getDatabase().labelDao().deleteInactiveByIds(ids);
        }

        // only advance the destroyed timestamp when none of the ids is still active locally
        if(latestUpdated !=null) {
            if (app.getDatabase().labelDao().x_getActiveByLocationIdAndIds(app.getUserPreferences().getLocationId(), ids).size() == 0)
                app.getUserPreferences().setLastDestroyed(dateFormat.format(latestUpdated));
        }
        Log.d(TAG, "deleteLabels: finish");
    }
    /**
     * Does a full replace, and deleteAll also wipes any active state. After inserting, the labels
     * listed in the label-log entry that x_getActiveLabels returns for the current time are marked
     * active again.
     */
    private void storeLabels(JSONArray json) {
        List<LabelEntity> labels = new ArrayList<>();
        Log.d(TAG, "storeLabels: before deleteAll()");

        db.labelDao().deleteAll();

        Log.d(TAG, "json length from api: " + json.length());
        Date latestUpdated = null;

        for (int i = 0; i < json.length(); i++) {
            try {
                ApiObject apiObject = apiObjectFromJSONObject(json.getJSONObject(i));
                LabelEntity label = new LabelEntity();
                label.setId(apiObject.getId());
                label.setName(apiObject.getName());
                label.setLocationId(apiObject.getLocationId());
                label.setSystemStartsAt(apiObject.getSystemStartAt());
                label.setExpiresAt(apiObject.getExpiresAt());
                labels.add(label);
                latestUpdated = setLatestUpdated(latestUpdated, apiObject.getUpdatedAt());
            } catch (JSONException ex) {
                Crash.report(ex);
            }
        }
        Log.d(TAG, "storeLabels: after JSON processing");
        db.labelDao().insertAll(labels);
        Log.d(TAG, "storeLabels: after insertAll()");
        //activate the current labels
        LabelLogEntity labelLog = db.labelLogDao().x_getActiveLabels(new Date().getTime());
        if (labelLog != null) {
            List<Integer> ids = new ArrayList<>();
            // The log keeps ids as comma-separated text. For example, "3,7," splits into "3", "7"
            // and nothing else, since Java's split drops trailing empty strings; the empty check
            // covers empty pieces in between, such as the one in "3,,7".
            for (String id : labelLog.getIds().split(",")) {
                if (id != null && !id.isEmpty())
                    ids.add(Integer.parseInt(id));
            }
            db.labelDao().x_setActive(ids, 1);
        }
        Log.d(TAG, "storeLabels: latestUpdated: " + latestUpdated);
            if (latestUpdated != null) {
                app.getUserPreferences().setLastUpdated(dateFormat.format(latestUpdated));
            }
        Log.d(TAG, "storeLabels: after setLastUpdated");
            LabelLogUtils.log(app);

        Log.d(TAG, "storeLabels: after LabelLogUtils.log()");

    }

    /**
     * Replaces the user table with a single row, whose location id comes from the current-location
     * field of the JSON.
     */
    public void setUserFromJSONObject(JSONObject json){
        ApiObject apiObject = apiObjectFromJSONObject(json);
        db.userDao().deleteAll();
        List<UserEntity> users = new ArrayList<>();
        UserEntity user = new UserEntity();
        user.setId(apiObject.getId());
        user.setLocationId(apiObject.getCurrentLocationId());
        user.setName(apiObject.getName());
        users.add(user);
        db.userDao().insertAll(users);
    }

    /**
     * Returns the later of the running maximum and the parsed time. A null string returns the
     * input unchanged. An unparseable string is printed and ignored, except that a null running
     * value stays null. DateFormat.parse(String) ignores trailing text, so a suffix such as
     * ".000Z" is not read. For example, a running value at 10:00 and "…T12:00:00" give 12:00.
     */
    public Date setLatestUpdated(Date latestUpdated, String iso8601Time) {
        if (iso8601Time != null) {
            Date newDate = null;
            try {
                newDate = dateFormat.parse(iso8601Time);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (latestUpdated == null) {
                latestUpdated = newDate;
            } else if (newDate != null && newDate.after(latestUpdated)) {
                latestUpdated = newDate;
            }
        }
        return latestUpdated;
    }

    public void syncAllLocations(){
        syncAllLocations(false);
    }

    public void syncAllLocations(boolean force) {
        long limit = new Date().getTime();
        // 1000 × 60 × 10 = 600,000 ms, or ten minutes. If the last sync started at T, calls before
        // T + 600,000 do nothing unless force is set. The timestamp is set before the fetch, so a
        // failing fetch still holds off retries for ten minutes.
        if ((lastLocationSync < limit - 1000 * 60 * 10) || force) {
            lastLocationSync = new Date().getTime();
            app.getLocationSettings().setLocationsAndCamerasFromJSONArray(app.getApiManager().getLocations().all());
        }
    }
}
