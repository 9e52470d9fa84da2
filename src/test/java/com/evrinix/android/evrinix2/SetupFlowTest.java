/*
 * Walks the first-run path: the shell sends an unset device to setup, sign-in leads to the
 * location and camera step, then the device role step, and a Work role opens the shell, which
 * starts monitoring once permissions are granted. Each test builds its activities with Robolectric
 * and reaches into the app's database, preferences and API manager to check what each step stored.
 * Steps that wait on the test server are polled with waitFor, and steps that post fragment work
 * idle the main looper. choose is package-level and static so that SettingsTest can drive list
 * preferences the same way.
 */
package com.evrinix.android.evrinix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.evrinix.android.evrinix2.ui.LocationAndCameraFragment;
import com.evrinix.android.evrinix2.ui.SetupActivity;
import com.evrinix.android.evrinix2.ui.ShellActivity;
import com.evrinix.android.evrinix2.ui.SignInFragment;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import com.evrinix.android.evrinix2.services.MonitorMediaService;
import com.evrinix.android.evrinix2.ui.DeviceRoleFragment;
import com.evrinix.android.evrinix2.utils.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SetupFlowTest extends AppTestBase {

    @Test
    public void freshInstallOpensSetupWithSignIn() {
        // With no user set up, the shell starts SetupActivity and finishes itself instead of
        // showing its own screen.
        ActivityController<ShellActivity> shell = Robolectric.buildActivity(ShellActivity.class).setup();
        Intent next = shadowOf(shell.get()).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(shell.get().isFinishing());

        // Setup is started with the exact intent the shell sent, and its first fragment is
        // sign-in.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        Fragment shown = setup.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof SignInFragment);
    }

    @Test
    public void goodCredentialsReachLocationAndCamera() throws Exception {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.input_email)).setText("worker@example.com");
        ((EditText) setup.findViewById(R.id.input_password)).setText("secret123");
        // The click sends the sign-in to the test server; the wait ends once the container holds
        // LocationAndCameraFragment.
        setup.findViewById(R.id.btn_sign_in).performClick();

        waitFor(() -> setup.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof LocationAndCameraFragment);
        // After sign-in the current user's record and three locations are stored in the local
        // database.
        assertTrue(app.getApiManager().isLoggedIn());
        assertEquals("Wendy Worker", app.getDatabase().userDao().x_findCurrent().getName());
        assertEquals(3, app.getDatabase().locationDao().x_getAll().size());
    }

    /** What the list's dialog does when the user picks an entry. */
    static void choose(ListPreference preference, String value) {
        // callChangeListener runs the preference's listener first; setValue follows only if the
        // listener accepts, so a refused value leaves the preference's value unchanged.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    @Test
    public void locationAndCameraOffersLocationsWithCamerasAndRemembersTheCamera() throws Exception {
        // Signing in before the activity is built makes setup open straight at the location and
        // camera step.
        signIn("worker@example.com");
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity setup = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        LocationAndCameraFragment step = (LocationAndCameraFragment) setup.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The list preferences live in a child fragment held inside the step's own view.
        LocationAndCameraFragment.SetupFragment prefs = (LocationAndCameraFragment.SetupFragment)
                step.getChildFragmentManager().findFragmentById(R.id.settings_holder);
        ListPreference location = prefs.findPreference("pref_location_id");
        ListPreference camera = prefs.findPreference("pref_camera_id");
        // Two locations are offered here, while the sign-in test stores three.
        assertEquals("[Harbor Yard, North Plant]", java.util.Arrays.toString(location.getEntries()));

        // Accepting with nothing chosen shows a blocking alert instead of moving on.
        step.requireView().findViewById(R.id.btn_accept).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You must choose a location and a camera to continue.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        // Choosing a location refills the camera list with that location's cameras.
        choose(location, "10");
        assertEquals("[Crane Cam, Gate Cam]", java.util.Arrays.toString(camera.getEntries()));
        choose(camera, "102");
        choose(location, "20");
        assertEquals("[Line Cam]", java.util.Arrays.toString(camera.getEntries()));
        // no camera was chosen at North Plant yet: Harbor Yard's is not kept
        assertEquals(0, app.getUserPreferences().getCameraId());
        // Going back to location 10 restores camera 102 as value and summary and stores both ids;
        // that pair is enough for the app to count as set up.
        choose(location, "10");
        assertEquals("102", camera.getValue());
        assertEquals("Gate Cam", camera.getSummary().toString());
        assertEquals(10, app.getUserPreferences().getLocationId());
        assertEquals(102, app.getUserPreferences().getCameraId());
        assertTrue(app.isSetup());

        // With a location and camera stored, Accept moves on to the device role step.
        step.requireView().findViewById(R.id.btn_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DeviceRoleFragment);

        // leaving and coming back keeps the step
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DeviceRoleFragment);
        // The back stack still holds two entries after the pause-to-resume cycle.
        assertEquals(2, setup.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void workRoleOpensTheShellWhichStartsMonitoring() throws Exception {
        setUpDevice("Personal");
        // The "fragment" extra makes setup open directly at the device role step, skipping
        // sign-in.
        Intent roleStep = new Intent(app, SetupActivity.class).putExtra("fragment", SetupActivity.DEVICE_ROLE_FRAGMENT);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, roleStep).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Work is saved as the role and the shell is started next.
        setup.findViewById(R.id.btn_work).performClick();
        assertEquals("Work", app.getUserPreferences().getDeviceRole());
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(ShellActivity.class.getName(), next.getComponent().getClassName());

        ShellActivity shell = Robolectric.buildActivity(ShellActivity.class, next).setup().get();
        // the user allows the permissions the shell asks for
        int[] granted = new int[Permission.PERMISSIONS_ALL.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The callback is called directly with the same request code and permission list the shell
        // asked for, standing in for the user's answer.
        shell.onRequestPermissionsResult(Permission.REQUEST_ALL, Permission.PERMISSIONS_ALL, granted);
        // Only after the grant does the shell start the monitor service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MonitorMediaService.class.getName(), service.getComponent().getClassName());
    }
}
