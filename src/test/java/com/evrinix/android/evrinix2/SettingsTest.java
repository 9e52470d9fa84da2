/*
 * Drives the settings screen under Robolectric and checks that each preference change is written
 * to the user preferences and reshapes the screen. open() builds the activity and drains the main
 * looper so the settings fragment is attached before its preferences are looked up. Values are
 * pushed through SetupFlowTest.choose, the same path a list dialog takes. The version test builds
 * a new activity for every check and polls until the button has text, because the answer only
 * arrives once the request to the test server ends.
 */
package com.evrinix.android.evrinix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.preference.ListPreference;

import com.evrinix.android.evrinix2.services.MonitorMediaService;
import com.evrinix.android.evrinix2.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestBase {

    /**
     * Builds and resumes a settings activity, then idles the main looper so pending fragment
     * transactions run; without the idle the lookup by R.id.fragment_settings could find no
     * fragment yet.
     */
    private SettingsActivity.SettingsFragment open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
    }

    @Test
    public void locationBringsBackItsCameraAndDecidesTheCategories() throws Exception {
        setUpDevice("Personal");
        SettingsActivity.SettingsFragment prefs = open();
        ListPreference location = prefs.findPreference("pref_location_id");
        ListPreference camera = prefs.findPreference("pref_camera_id");
        assertEquals("Harbor Yard", location.getSummary().toString());
        assertNotNull(prefs.findPreference("tags_preference_category"));
        assertNotNull(prefs.findPreference("video_preference_category"));

        // Camera 102 is chosen at location 10 first, so there is a remembered camera to come back
        // to when location 10 is chosen again further down.
        SetupFlowTest.choose(camera, "102");
        // the camera once chosen at North Plant is gone from it
        app.getSharedPreferences("Location_20", android.content.Context.MODE_PRIVATE).edit().putString("Camera", "999").commit();
        // Location 20 has a stored camera of 999, yet the expected id is 201, so a stored id the
        // location no longer offers is dropped in favour of a camera it does have.
        SetupFlowTest.choose(location, "20");
        assertEquals(201, app.getUserPreferences().getCameraId());
        assertEquals("Line Cam", camera.getSummary().toString());
        // At location 20 both the tag and video categories are taken off the screen, and the
        // last-updated value reads as an empty string.
        assertNull(prefs.findPreference("tags_preference_category"));
        assertNull(prefs.findPreference("video_preference_category"));
        assertEquals("", app.getUserPreferences().getLastUpdated());

        // Returning to location 10 brings back camera 102 from its earlier choice and puts both
        // categories back on the screen.
        SetupFlowTest.choose(location, "10");
        assertEquals(102, app.getUserPreferences().getCameraId());
        assertEquals("Gate Cam", camera.getSummary().toString());
        assertNotNull(prefs.findPreference("tags_preference_category"));
        assertNotNull(prefs.findPreference("video_preference_category"));

        // Both lists take string values but the preferences read back ints; 300 is summarised as
        // "5 minutes", so the expiration is counted in seconds.
        SetupFlowTest.choose(prefs.findPreference("pref_video_duration"), "30");
        SetupFlowTest.choose(prefs.findPreference("pref_tag_expiration"), "300");
        assertEquals(30, app.getUserPreferences().getVideoDuration());
        assertEquals(300, app.getUserPreferences().getTagExpiration());
        assertEquals("5 minutes", prefs.findPreference("pref_tag_expiration").getSummary().toString());
    }

    @Test
    public void deviceRoleStartsAndStopsMonitoring() throws Exception {
        setUpDevice("Personal");
        SettingsActivity.SettingsFragment prefs = open();
        ListPreference role = prefs.findPreference("pref_device_role");
        // The role summary comes from a string resource that changes with the chosen role.
        assertEquals(app.getString(R.string.device_role_summary_personal), role.getSummary().toString());

        SetupFlowTest.choose(role, "Work");
        assertEquals("Work", app.getUserPreferences().getDeviceRole());
        assertEquals(app.getString(R.string.device_role_summary_work), role.getSummary().toString());
        // Robolectric records started services in order; taking the next one shows that switching
        // to Work started the monitor.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitorMediaService.class.getName(), started.getComponent().getClassName());

        SetupFlowTest.choose(role, "Personal");
        assertEquals(MonitorMediaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * A new activity is built on each call so the version check runs again against whatever the
     * server holds at that moment; the wait ends once the button has any text.
     */
    private String versionAfterCheck() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Button version = settings.findViewById(R.id.app_version_btn);
        waitFor(() -> version.getText().length() > 0);
        return version.getText().toString();
    }

    @Test
    public void versionButtonComparesWithTheServer() throws Exception {
        setUpDevice("Personal");
        assertEquals("Update available: 2.1.13", versionAfterCheck());
        // With the server's build raised to 180, the same client version counts as current and the
        // build number shows in parentheses.
        server.data().getAsJsonObject("android_version").addProperty("build", 180);
        assertEquals("Up to date: 2.1.12 (180)", versionAfterCheck());
        // Once the server is down, the check ends in the failure text rather than leaving the
        // button empty.
        server.stop();
        assertEquals("Failed to check the app version", versionAfterCheck());
    }
}
