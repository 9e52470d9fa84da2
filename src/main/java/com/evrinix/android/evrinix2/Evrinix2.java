/*
 * Application object that prepares preferences at start and serves as a lazy service locator for
 * the rest of the app. Executors, preferences, the API manager, helpers and location settings are
 * each built on first request and reused, while the database and repository come from their own
 * shared instances. onCreate wipes stored user and API preferences when the stored version code is
 * below 30, and otherwise fills in preference defaults. isSetup and setCrashlyticsUser read the
 * API manager and user preferences together to decide whether the device is configured and to tag
 * crash reports.
 */
package com.evrinix.android.evrinix2;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;

import com.evrinix.android.evrinix2.api.ApiManager;
import com.evrinix.android.evrinix2.db.AppDatabase;
import com.evrinix.android.evrinix2.settings.LocationSettings;
import com.evrinix.android.evrinix2.utils.InternalPreferences;
import com.evrinix.android.evrinix2.utils.Metadata;
import com.evrinix.android.evrinix2.utils.UserPreferences;
import com.evrinix.android.evrinix2.utils.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Evrinix2 extends Application implements Configuration.Provider {

    private AppExecutors appExecutors;
    private UserPreferences userPreferences;
    private ApiManager apiManager;
    private InternalPreferences internalPreferences;
    private Util util;
    private Metadata metadata;
    private LocationSettings locationSettings;

    public static final String TAG = "Evrinix2";

    @Override
    public void onCreate() {
        super.onCreate();
        // The wipe path records the current version code afterwards, so it runs once. The API file
        // name built here must match the one ApiManager opens, or stored credentials survive the
        // wipe.
        if (getInternalPreferences().getVersionCode() < 30) {
            getUserPreferences().clear();
            this.getSharedPreferences(
                    String.format("com.evrinix.android.evrinix2.%s_%s", BuildConfig.BUILD_TYPE, ApiManager.PREFERENCE_FILE_KEY),
                    Context.MODE_PRIVATE).edit().clear().apply();
            getInternalPreferences().setVersionCode();
        } else {
            // With false as the last argument, defaults are applied only if this has not been done
            // before, so values already set are kept.
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        }
        getInternalPreferences().getVersionCode();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager reads this through Configuration.Provider; INFO is the lowest level it logs.
        return new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build();
    }

    public AppDatabase getDatabase() {
        return AppDatabase.getInstance(this, getAppExecutors());
    }

    public DataRepository getRepository() {
        return DataRepository.getInstance(getDatabase());
    }

    public AppExecutors getAppExecutors() {
        if (appExecutors == null) {
            appExecutors = new AppExecutors();
        }
        return appExecutors;
    }

    public UserPreferences getUserPreferences() {
        if (userPreferences == null) {
            userPreferences = new UserPreferences(this);
        }
        return userPreferences;
    }

    public ApiManager getApiManager() {
        if (apiManager == null) {
            apiManager = new ApiManager(this);
        }
        return apiManager;
    }

    public InternalPreferences getInternalPreferences() {
        if (internalPreferences == null) {
            internalPreferences = new InternalPreferences(this);
        }
        return internalPreferences;
    }

    public Util getUtil() {
        if (util == null) {
            util = new Util(this);
        }
        return util;
    }

    public Metadata getMetadata() {
        if (metadata == null) {
            metadata = new Metadata(this);
        }
        return metadata;
    }

    public LocationSettings getLocationSettings() {
        if (locationSettings == null) {
            locationSettings = new LocationSettings(this);
        }
        return locationSettings;
    }

    /**
     * True only when logged in and both a location and a camera have been chosen; an id of 0
     * counts as not chosen.
     */
    public boolean isSetup() {
        return getApiManager().isLoggedIn() &&
                getUserPreferences().getLocationId() != 0 &&
                getUserPreferences().getCameraId() != 0;
    }

    /**
     * Returns false when the connectivity service or an active network is missing, or when the
     * network is not in the CONNECTED state, for example while it is still connecting.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean response = false;
        if (connMgr == null) {
            return response;
        }
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Does nothing until isSetup is true, which has already confirmed that the current user lookup
     * returns a row. Each key sent to Crashlytics comes from that stored user row or from user
     * preferences.
     */
    public void setCrashlyticsUser() {
        if (isSetup()) {
            FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
            fc.setUserId(String.valueOf(getDatabase().userDao().x_findCurrent().getId()));
            fc.setCustomKey("user_email:", getDatabase().userDao().x_findCurrent().getName());
            fc.setCustomKey("location_name", getUserPreferences().getLocationName());
            fc.setCustomKey("location_id", getUserPreferences().getLocationId());
            fc.setCustomKey("camera_name", getUserPreferences().getCameraName());
            fc.setCustomKey("camera_id", getUserPreferences().getCameraId());
            fc.setCustomKey("device_role", getUserPreferences().getDeviceRole());
        }
    }
}
