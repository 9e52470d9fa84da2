/*
 * Keeps internal counters and timestamps in one private SharedPreferences file held in a static
 * field, so every instance reads and writes the same store. The daily upload count is tied to a
 * yyyymmdd day number, and reads and increments zero it on the first access of a new day. Stats
 * changes are signalled by raising a refresh counter key, which notifies anyone registered through
 * registerOnChangeListener. refreshStats limits those raises to about one per second, using a
 * shared Timer.
 */
package com.evrinix.android.evrinix2.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrinix.android.evrinix2.BuildConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

// Preferences used internally to the app such as counts used in stats display, kept in a
// separate file from the preferences visible to the user.
public class InternalPreferences extends Observable {
    public static final String STATS_FILE_KEY = "internal";
    public static final String KEY_UPLOADED_TODAY = "uploaded_today";
    public static final String KEY_REFRESH_STATS = "refresh_stats";

    public static final String KEY_AWAITING_UPLOAD = "awaiting_upload";
    public static final String KEY_IS_UPLOADING = "is_uploading";

    public static final String KEY_MONITOR_DEFAULT_MEDIA_SINCE = "monitor_default_media_since";
    public static final String KEY_MEDIA_TABLE_LAST_CLEARED = "media_table_last_cleared";

    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_UPDATED_AT = "updated_at";
    private static final String KEY_LAST_MEDIA_CAPTURED_AT = "last_media_captured_at";

    /**
     * Static, so all instances share one store; it is set only by the first constructor, and the
     * contexts passed later are ignored.
     */
    private static SharedPreferences sharedPreferences;

    private static final Timer refreshTimer = new Timer();
    private static final int refreshDelay = 1000;
    /**
     * Throttle state shared by every instance: lastRefresh is the time of the last immediate
     * raise, and needsRefresh records calls that came within refreshDelay milliseconds of it. Both
     * are volatile because the Timer thread reads and clears needsRefresh.
     */
    private static volatile boolean needsRefresh = false;
    private static volatile long lastRefresh = 0;

    public InternalPreferences(Context context) {
        if (sharedPreferences == null) {
            // The file name resolves to "com.evrinix.android.evrinix2.release_internal".
            sharedPreferences = context.getSharedPreferences(String.format("com.evrinix.android.evrinix2.%s_%s", BuildConfig.BUILD_TYPE, STATS_FILE_KEY), Context.MODE_PRIVATE);
        }
    }

    public void registerOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public int getVersionCode() {
        // Returns 0 when setVersionCode has never run.
        return sharedPreferences.getInt(KEY_VERSION_CODE, 0);
    }

    public void setVersionCode() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_VERSION_CODE, BuildConfig.VERSION_CODE);
        editor.apply();
    }

    public int getUploadedToday() {
        // Rolls the counter over first, so the first read on a new day returns 0 and not the
        // previous day's total.
        resetUploadedToday(false);
        return sharedPreferences.getInt(KEY_UPLOADED_TODAY, 0);
    }

    public void incrementUploadedToday() {
        resetUploadedToday(false);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply() updates the in-memory value at once, so consecutive increments on one thread
        // each build on the previous result.
        editor.putInt(KEY_UPLOADED_TODAY, sharedPreferences.getInt(KEY_UPLOADED_TODAY, 0) + 1);
        editor.putInt(KEY_UPDATED_AT, dateNumber());
        editor.apply();
        refreshStats();
    }

    public void resetUploadedToday(boolean force) {
        // Resets when forced, when no day was stored, or when the stored day differs from today.
        // It also zeroes the refresh counter, and the refreshStats call that follows raises it so
        // listeners are told.
        if (force || sharedPreferences.getInt(KEY_UPDATED_AT, 0) == 0 || sharedPreferences.getInt(KEY_UPDATED_AT, 0) != dateNumber()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(KEY_UPDATED_AT, dateNumber());
            editor.putInt(KEY_UPLOADED_TODAY, 0);
            editor.putInt(KEY_REFRESH_STATS, 0);
            editor.apply();
            refreshStats();
        }
    }

    public long getLastMediaCaptured() {
        return sharedPreferences.getLong(KEY_LAST_MEDIA_CAPTURED_AT, 0);
    }

    public void updateLastMediaCaptured() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(KEY_LAST_MEDIA_CAPTURED_AT, new Date().getTime());
        editor.apply();
    }

    public void resetLastMediaCaptured() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(KEY_LAST_MEDIA_CAPTURED_AT, 0L);
        editor.apply();
    }

    // A number that is unique for each calendar day (yyyymmdd)
    private int dateNumber() {
        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // Calendar.MONTH starts at zero, hence the +1. The multipliers keep year, month and day in
        // separate decimal digits, so each day gets its own number and the numbers grow with time.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    public void startUploading() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_IS_UPLOADING, true);
        editor.apply();
    }

    public void stopUploading() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_IS_UPLOADING, false);
        editor.apply();
    }

    public void resetMonitorDefaultMediaSince() {
        setMonitorDefaultMediaSince(0);
    }

    public void setMonitorDefaultMediaSince(long timeInMilliseconds) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(KEY_MONITOR_DEFAULT_MEDIA_SINCE, timeInMilliseconds);
        editor.apply();
    }

    public long monitorDefaultMediaSince() {
        long setting = sharedPreferences.getLong(KEY_MONITOR_DEFAULT_MEDIA_SINCE, 0);
        // 0 means unset, so the first read stores the current time and returns it. The re-read
        // sees the new value because apply() has already updated memory.
        if (setting == 0) {
            setMonitorDefaultMediaSince(new Date().getTime());
            setting = sharedPreferences.getLong(KEY_MONITOR_DEFAULT_MEDIA_SINCE, 0);
        }
        return setting;
    }

    public long minMonitoringDate() {
        // 1000*60*60*24*7 is 604,800,000 ms, seven days, which fits in an int before it is
        // subtracted from the long time.
        return new Date().getTime() - (1000 * 60 * 60 * 24 * 7);
    }

    public long monitorMediaSinceDate() {
        // The later bound wins: a stored start ten days ago gives seven days ago, while one two
        // days ago is returned as it is.
        return Math.max(minMonitoringDate(), monitorDefaultMediaSince());
    }

    public void setMediaTableLastCleared(long timeInMilliseconds) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(KEY_MEDIA_TABLE_LAST_CLEARED, timeInMilliseconds);
        editor.apply();
    }

    public long mediaTableLastCleared() {
        return sharedPreferences.getLong(KEY_MEDIA_TABLE_LAST_CLEARED, 0);
    }

    public void refreshStats() {
        // Throttle stats refreshes to avoid update floods
        long now = new Date().getTime();
        // Calls at 0, 300 and 800 ms: the first raises the counter at once and schedules a check
        // 1000 ms later, and the other two only set needsRefresh, so the timer task makes one more
        // raise at about 1000 ms. Because lastRefresh starts at 0, the very first call always
        // takes this branch.
        if (now - lastRefresh > refreshDelay) {
            // Cleared before the immediate raise, so only calls that arrive after this point cause
            // the delayed one.
            needsRefresh = false;
            lastRefresh = now;
            doRefreshStats();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (needsRefresh) {
                        needsRefresh = false;
                        InternalPreferences.this.doRefreshStats();
                    }
                }
            }, refreshDelay);
        } else {
            needsRefresh = true;
        }
    }

    private void doRefreshStats() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Incrementing means the stored value changes every time, so change listeners are notified
        // on each refresh.
        editor.putInt(KEY_REFRESH_STATS, sharedPreferences.getInt(KEY_REFRESH_STATS, 0) + 1);
        editor.apply();
    }
}
