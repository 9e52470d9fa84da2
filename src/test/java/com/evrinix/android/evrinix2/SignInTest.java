/*
 * Drives the sign-in form of SetupActivity: checks made before any request, wrong credentials, a
 * user with no locations, no network, closing the screen mid-request, the sign-up and
 * forgotten-password links, and the API manager reusing its connections after failures. Each test
 * starts from the activity built in openSignIn, and submit fills both fields and clicks sign-in.
 * snackbar idles the main looper before reading the snackbar, and signInIdle treats an enabled
 * sign-in button as the request having ended. Tests waiting on the server poll with waitFor.
 */
package com.evrinix.android.evrinix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evrinix.android.evrinix2.ui.SetupActivity;
import com.evrinix.android.evrinix2.ui.SignInFragment;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SignInTest extends AppTestBase {
    private SetupActivity setup;

    @Before
    public void openSignIn() {
        // A new setup activity is built before each test; a test may swap it out, as the lifecycle
        // test does.
        setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    private void submit(String email, String password) {
        ((EditText) setup.findViewById(R.id.input_email)).setText(email);
        ((EditText) setup.findViewById(R.id.input_password)).setText(password);
        setup.findViewById(R.id.btn_sign_in).performClick();
    }

    /** The text of the snackbar shown in the sign-in layout, or null. */
    private String snackbar() {
        // Idling first lets a posted snackbar appear; null means no snackbar view exists in the
        // layout.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView text = setup.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private boolean signInIdle() {
        return setup.findViewById(R.id.btn_sign_in).isEnabled();
    }

    @Test
    public void invalidInputIsRejectedBeforeAnyRequest() {
        // Empty fields mark both the email and the password as wrong.
        submit("", "");
        assertEquals("Enter a valid email address", ((EditText) setup.findViewById(R.id.input_email)).getError().toString());
        assertEquals("Enter your password", ((EditText) setup.findViewById(R.id.input_password)).getError().toString());

        // A malformed email is flagged and no dialog is shown.
        submit("not-an-email", "secret123");
        assertEquals("Enter a valid email address", ((EditText) setup.findViewById(R.id.input_email)).getError().toString());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // A five-letter password is flagged on the field, the snackbar reads "Incorrect
        // credentials", and the user stays signed out.
        submit("worker@example.com", "short");
        assertEquals("Enter your password", ((EditText) setup.findViewById(R.id.input_password)).getError().toString());
        assertEquals("Incorrect credentials", snackbar());
        assertFalse(app.getApiManager().isLoggedIn());
    }

    @Test
    public void wrongPasswordSaysIncorrectCredentials() throws Exception {
        submit("worker@example.com", "wrong-password");
        // The wait needs both the snackbar text and the button enabled again, so the request has
        // fully ended before the screen is checked.
        waitFor(() -> "Incorrect credentials".equals(snackbar()) && signInIdle());
        assertTrue(setup.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SignInFragment);
        assertFalse(app.getApiManager().isLoggedIn());
    }

    @Test
    public void leavingTheScreenDuringSignInDoesNotCrash() throws Exception {
        // A controller of its own lets the test drive the lifecycle, and setup is replaced so
        // submit fills this activity.
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        setup = controller.get();
        submit("worker@example.com", "secret123");
        // the answer is posted once the locations are stored; the screen is gone by then
        for (int i = 0; i < 500 && app.getDatabase().locationDao().x_getAll().size() < 3; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        // Destroying and then idling delivers the posted answer to a finished screen; the user
        // must still end up signed in.
        controller.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(app.getApiManager().isLoggedIn());
    }

    @Test
    public void failedRequestsGiveTheirConnectionBack() throws Exception {
        // the pool keeps two connections to the server
        JSONArray cameras = Executors.newSingleThreadExecutor().submit(() -> {
            for (int i = 0; i < 2; i++) {
                assertNull(app.getApiManager().getUsers().signIn("worker@example.com", "wrong-password"));
            }
            assertNotNull(app.getApiManager().getUsers().signIn("worker@example.com", "secret123"));
            for (int i = 0; i < 2; i++) {
                assertNull(app.getApiManager().getCameras().forLocation("99"));
            }
            return app.getApiManager().getCameras().forLocation("10");
        }).get(10, TimeUnit.SECONDS);
        assertEquals(2, cameras.length());
    }

    @Test
    public void userWithoutLocationsGetsTheDialogAndStaysSignedOut() throws Exception {
        // A user with no locations gets the access dialog and is left with an empty access token.
        submit("nolocation@example.com", "secret123");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("You don't have access to any locations"));
        assertTrue(app.getApiManager().getCredentials().getAccessToken().isEmpty());
    }

    @Test
    public void noNetworkShowsTheSnackbar() throws Exception {
        // With no active network and the server stopped, sign-in ends in the "No internet
        // connection" snackbar.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        server.stop();
        submit("worker@example.com", "secret123");
        waitFor(() -> "No internet connection".equals(snackbar()));
    }

    @Test
    public void signUpAndForgotPasswordOpenTheBrowser() {
        // Both links start browser VIEW intents to the service's web pages.
        setup.findViewById(R.id.link_signup).performClick();
        Intent signUp = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signUp.getAction());
        assertEquals("https://app.example/sign-up", signUp.getDataString());

        setup.findViewById(R.id.forgot_password).performClick();
        assertEquals("https://app.example/users/password/new", shadowOf(setup).getNextStartedActivity().getDataString());
    }
}
