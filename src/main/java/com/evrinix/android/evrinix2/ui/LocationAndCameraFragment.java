/*
 * Lets the user pick a location and then a camera at that location before moving on to the device
 * role screen. The outer fragment hosts a nested preference screen and an accept button, and the
 * button only goes on when both stored ids are non-zero. The nested screen fills the location list
 * from the database, then fills the camera list for the chosen location. It remembers each
 * location's last camera in a preferences file named after that location, so switching back
 * restores it. One shared listener keeps each summary in step with its value.
 */
package com.evrinix.android.evrinix2.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.transition.TransitionInflater;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.db.entities.CameraEntity;
import com.evrinix.android.evrinix2.db.entities.LocationEntity;

import java.util.ArrayList;
import java.util.List;

public class LocationAndCameraFragment extends Fragment {

    private Evrinix2 app;
    Button mAcceptButton;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    protected static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) -> {
        // For a list preference the summary shows the entry label rather than the raw id; for
        // example, value 5 stored at entry index 2 shows the third label.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue searches the entry values, and a value not among them gives -1, so
            // the summary is cleared instead of showing an id.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? String.valueOf(listPreference.getEntries()[index])
                            : null);

        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
        // Returning true accepts the change so the preference keeps the new value.
        return true;
    };

    public LocationAndCameraFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransitionInflater inflater = TransitionInflater.from(requireContext());
        setEnterTransition(inflater.inflateTransition(R.transition.slide_right));
        setExitTransition(inflater.inflateTransition(R.transition.fade));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_location_and_camera, container, false);
        // The application object supplies the user preferences and the database used by the button
        // and by the nested screen.
        app = (Evrinix2) requireActivity().getApplication();
        mAcceptButton = v.findViewById(R.id.btn_accept);
        mAcceptButton.setOnClickListener(v1 -> {
            // A zero id is treated as not chosen, and both must be set before this screen can be
            // left.
            if (app.getUserPreferences().getLocationId() == 0 || app.getUserPreferences().getCameraId() == 0) {
                new AlertDialog.Builder(v1.getContext(), R.style.AlertDialogTheme)
                        .setMessage("You must choose a location and a camera to continue.")
                        .setPositiveButton("OK", null)
                        .show();
            } else {
                // The crash reporting user is set only once a location and a camera exist. This
                // screen is then replaced and kept on the back stack, so Back returns here.
                app.setCrashlyticsUser();
                getParentFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new DeviceRoleFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });
        // The settings screen is a child fragment, so it lives inside this fragment's own layout
        // at settings_holder.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.settings_holder, new SetupFragment())
                .commit();
        return v;
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    protected static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * Preference screen holding the location and camera lists; each time the screen is created,
     * both lists are rebuilt from the database.
     */
    public static class SetupFragment extends PreferenceFragmentCompat {
        public static final String TAG = "SetupFragment";
        private Evrinix2 app;

        /**
         * Left empty because the hierarchy is added in onCreate instead.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The hierarchy must exist before the findPreference calls below; without it they
            // would return null.
            addPreferencesFromResource(R.xml.preferences_location_and_camera);

            app = (Evrinix2) requireActivity().getApplication();

            // Locations are filled first, then the cameras for the stored location, so both lists
            // have entries before their summaries are bound.
            updateLocations();
            updateCameras(app.getUserPreferences().getLocationId());

            // Binding shows the current stored values as summaries at once. It also installs the
            // shared summary listener, which the next two lines replace.
            bindPreferenceSummaryToValue(findPreference("pref_location_id"));
            bindPreferenceSummaryToValue(findPreference("pref_camera_id"));

            // One listener handles both keys, and it calls the shared summary listener itself, so
            // summaries keep updating after the replacement.
            findPreference("pref_location_id").setOnPreferenceChangeListener(locationListener);
            findPreference("pref_camera_id").setOnPreferenceChangeListener(locationListener);
        }

        // Only locations that have at least one camera are offered
        private void updateLocations() {
            ListPreference locationPreference = findPreference("pref_location_id");
            List<String> nameList = new ArrayList<>();
            List<String> idList = new ArrayList<>();
            // Each location costs one camera query. Names and ids are added in the same order, so
            // index i of the entries matches index i of the values.
            for (LocationEntity locationEntity : app.getDatabase().locationDao().x_getAll()) {
                if (app.getDatabase().cameraDao().x_findByLocationId(locationEntity.getId()).size() > 0) {
                    nameList.add(locationEntity.getName());
                    idList.add(String.valueOf(locationEntity.getId()));
                }
            }
            locationPreference.setEntries(nameList.toArray(new CharSequence[0]));
            locationPreference.setEntryValues(idList.toArray(new CharSequence[0]));
        }

        /**
         * Rebuilds the camera list for one location and preselects the camera last chosen there,
         * as saved by the camera branch of locationListener.
         */
        protected void updateCameras(int locationId) {
            ListPreference cameraPreference = findPreference("pref_camera_id");
            List<String> nameList = new ArrayList<>();
            List<String> idList = new ArrayList<>();

            SharedPreferences sharedPreferences = getContext().getSharedPreferences("Location_" + locationId, Context.MODE_PRIVATE);
            // An empty string means no camera was ever chosen for this location.
            String cameraId = sharedPreferences.getString("Camera", "");
            int index = 0;
            int selectedEntry = 0;
            for (CameraEntity camera : app.getDatabase().cameraDao().x_findByLocationId(locationId)) {
                nameList.add(camera.getName());
                idList.add(String.valueOf(camera.getId()));
                // For example, a stored id 7 with cameras 3 and 7 gives selectedEntry 1. A stored
                // id that is no longer listed leaves selectedEntry at 0, so the first camera is
                // picked.
                if (!cameraId.isEmpty() && String.valueOf(camera.getId()).equals(cameraId)) {
                    selectedEntry = index;
                }
                index++;
            }
            cameraPreference.setEntries(nameList.toArray(new CharSequence[0]));
            cameraPreference.setEntryValues(idList.toArray(new CharSequence[0]));

            // Nothing new is selected when no choice was ever stored for this location, or when
            // the location has no cameras.
            if (!cameraId.isEmpty() && idList.size() > 0) {
                cameraPreference.setValue(idList.get(selectedEntry));
                cameraPreference.setSummary(nameList.get(selectedEntry));
            } else if (cameraPreference.findIndexOfValue(cameraPreference.getValue()) < 0) {
                // A camera of another location is not kept.
                cameraPreference.setValue(null);
                cameraPreference.setSummary(null);
            }

            // With no cameras the list is disabled so nothing can be picked.
            cameraPreference.setEnabled(idList.size() > 0);
        }

        private final Preference.OnPreferenceChangeListener locationListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // The listener runs before the new value is saved, so the new choice is in value,
                // not in the stored preference.
                if (preference.getKey().equals("pref_location_id")) {
                    // Entry values come from location ids in updateLocations, so they parse as
                    // integers.
                    int locationId = Integer.parseInt(value.toString());
                    Log.d(TAG, "pref: " + preference.toString() + " Id: " + locationId);

                    sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value);

                    // Reloading cameras for the new location restores that location's last camera,
                    // or clears a camera that belongs to the previous location.
                    updateCameras(locationId);
                    findPreference("pref_camera_id").setEnabled(true);
                } else if (preference.getKey().equals("pref_camera_id")) {
                    // The camera id is recorded under the location id from the user preferences;
                    // updateCameras reads it back when that location is chosen again.
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences("Location_" + app.getUserPreferences().getLocationId(), Context.MODE_PRIVATE);
                    sharedPreferences.edit().putString("Camera", value.toString()).apply();

                    sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value);
                }
                // Returning true lets the change be saved for either key.
                return true;
            }
        };
    }
}
