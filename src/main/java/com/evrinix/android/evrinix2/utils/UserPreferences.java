package com.evrinix.android.evrinix2.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.db.entities.CameraEntity;
import com.evrinix.android.evrinix2.db.entities.LocationEntity;

/**
 * The user's settings, in the default shared preferences that the preference screens write. The
 * screens store every list value as a string, so the ids and durations are kept as strings here
 * too and turned into ints on the way out.
 */
public class UserPreferences {
    private static final String KEY_LOCATION_ID = "pref_location_id";
    private static final String KEY_CAMERA_ID = "pref_camera_id";
    private static final String KEY_DEVICE_ROLE = "pref_device_role";
    private static final String KEY_VIDEO_DURATION = "pref_video_duration";
    private static final String KEY_TAG_EXPIRATION = "pref_tag_expiration";
    private static final String KEY_VIDEO_UPLOAD_WIFI_ONLY = "pref_video_upload_wifi_only";
    private static final String KEY_LAUNCH_CAMERA_AFTER_SCAN = "pref_launch_camera_after_scan";
    private static final String KEY_SINGLE_TAGS = "pref_single_tags";
    private static final String KEY_QR_FLASH = "pref_qr_flash";
    private static final String KEY_LAST_UPDATED = "last_updated";
    private static final String KEY_LAST_DESTROYED = "last_destroyed";

    private final Context context;
    private final SharedPreferences preferences;

    public UserPreferences(Context context) {
        this.context = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    private int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(preferences.getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void setInt(String key, int value) {
        preferences.edit().putString(key, String.valueOf(value)).apply();
    }

    /** 0 when no location is chosen. */
    public int getLocationId() {
        return getInt(KEY_LOCATION_ID, 0);
    }

    public void setLocationId(int locationId) {
        setInt(KEY_LOCATION_ID, locationId);
    }

    /** 0 when no camera is chosen. */
    public int getCameraId() {
        return getInt(KEY_CAMERA_ID, 0);
    }

    public void setCameraId(int cameraId) {
        setInt(KEY_CAMERA_ID, cameraId);
    }

    public String getLocationName() {
        LocationEntity location = ((Evrinix2) context).getDatabase().locationDao().x_findById(getLocationId());
        return location == null ? "" : location.getName();
    }

    public String getCameraName() {
        for (CameraEntity camera : ((Evrinix2) context).getDatabase().cameraDao().x_findByLocationId(getLocationId())) {
            if (camera.getId() == getCameraId()) {
                return camera.getName();
            }
        }
        return "";
    }

    /** "Personal" or "Work". */
    public String getDeviceRole() {
        return preferences.getString(KEY_DEVICE_ROLE, "Personal");
    }

    public void setDeviceRole(String deviceRole) {
        preferences.edit().putString(KEY_DEVICE_ROLE, deviceRole).apply();
    }

    /** When the labels were last synchronized (the newest updated_at seen); "" for never. */
    public String getLastUpdated() {
        return preferences.getString(KEY_LAST_UPDATED, "");
    }

    public void setLastUpdated(String lastUpdated) {
        preferences.edit().putString(KEY_LAST_UPDATED, lastUpdated).apply();
    }

    /** The newest destroyed_at of the labels removed so far; "" for never. */
    public String getLastDestroyed() {
        return preferences.getString(KEY_LAST_DESTROYED, "");
    }

    public void setLastDestroyed(String lastDestroyed) {
        preferences.edit().putString(KEY_LAST_DESTROYED, lastDestroyed).apply();
    }

    /** Seconds after the last capture until the tags are dropped; 0 keeps them. */
    public int getTagExpiration() {
        return getInt(KEY_TAG_EXPIRATION, 0);
    }

    /** The longest video uploaded, in seconds; longer ones are trimmed. */
    public int getVideoDuration() {
        return getInt(KEY_VIDEO_DURATION, 15);
    }

    public boolean getVideoUploadWifiOnly() {
        return preferences.getBoolean(KEY_VIDEO_UPLOAD_WIFI_ONLY, true);
    }

    public boolean launchCameraAfterScan() {
        return preferences.getBoolean(KEY_LAUNCH_CAMERA_AFTER_SCAN, false);
    }

    public boolean singleTags() {
        return preferences.getBoolean(KEY_SINGLE_TAGS, false);
    }

    public boolean getQRFlash() {
        return preferences.getBoolean(KEY_QR_FLASH, false);
    }

    public void setQRFlash(boolean on) {
        preferences.edit().putBoolean(KEY_QR_FLASH, on).apply();
    }
}
