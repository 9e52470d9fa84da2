/*
 * Decides on each resume which setup step fills the container. Without a login or stored
 * locations, it shows SignInFragment unless that is already present. Once signed in, a missing
 * step or a leftover sign-in step is replaced by the device role step or the location and camera
 * step. Both are added to the back stack.
 */
package com.evrinix.android.evrinix2.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;

public class SetupActivity extends AppCompatActivity {

    /**
     * Value the "fragment" intent extra must match to open the device role step.
     */
    public static String DEVICE_ROLE_FRAGMENT = "DeviceRole";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The application context is cast straight to the app class, so it must be an Evrinix2.
        Evrinix2 app = (Evrinix2)getApplicationContext();

        Fragment currentSetupFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (!app.getApiManager().isLoggedIn() || app.getDatabase().locationDao().x_getAll().size() == 0 ) {
            // Avoids replacing the sign-in step with a new copy on every resume.
            if(!(currentSetupFragment instanceof SignInFragment)){
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new SignInFragment())
                        .commit();
            }
        } else if (currentSetupFragment == null || currentSetupFragment instanceof SignInFragment) {
            // A step already shown is kept on a later resume. The "fragment" extra chooses the
            // device role step; any other value, or none, opens location and camera.
            if(getIntent().getStringExtra("fragment") != null && getIntent().getStringExtra("fragment").equals(DEVICE_ROLE_FRAGMENT)){
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new DeviceRoleFragment())
                        .addToBackStack(null)
                        .commit();
            }else{
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new LocationAndCameraFragment())
                        .addToBackStack(null)
                        .commit();
            }
        }


    }
}
