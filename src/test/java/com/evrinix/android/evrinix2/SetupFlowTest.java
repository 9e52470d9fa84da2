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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SetupFlowTest extends AppTestBase {

    @Test
    public void freshInstallOpensSetupWithSignIn() {
        ActivityController<ShellActivity> shell = Robolectric.buildActivity(ShellActivity.class).setup();
        Intent next = shadowOf(shell.get()).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(shell.get().isFinishing());

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        Fragment shown = setup.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof SignInFragment);
    }

    @Test
    public void goodCredentialsReachLocationAndCamera() throws Exception {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.input_email)).setText("worker@example.com");
        ((EditText) setup.findViewById(R.id.input_password)).setText("secret123");
        setup.findViewById(R.id.btn_sign_in).performClick();

        waitFor(() -> setup.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof LocationAndCameraFragment);
        assertTrue(app.getApiManager().isLoggedIn());
        assertEquals("Wendy Worker", app.getDatabase().userDao().x_findCurrent().getName());
        assertEquals(3, app.getDatabase().locationDao().x_getAll().size());
    }
}
