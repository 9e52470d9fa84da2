/*
 * Hosts the settings screen: the activity sets up the toolbar, places a preference fragment in its
 * layout, checks on a background thread whether a newer app build exists, and on every resume
 * sends the user to sign-out or setup when needed. The nested fragment fills the location and
 * camera lists from the local database. It shows or hides the tag and video categories according
 * to the chosen location. It remembers the last camera picked for each location in a per-location
 * preferences file named "Location_<id>", under the key "Camera", which both listeners and
 * updateCameras read and write.
 */
package com.evrinix.android.evrinix2.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.evrinix.android.evrinix2.BuildConfig;
import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.api.ApiManager;
import com.evrinix.android.evrinix2.db.entities.CameraEntity;
import com.evrinix.android.evrinix2.db.entities.LocationEntity;
import com.evrinix.android.evrinix2.utils.WorkerUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

	private static final String TAG = "SettingsActivity";

	/**
	 * Set in onCreate, which runs before onResume, so signInIfNeeded can use it.
	 */
	protected Evrinix2 app;

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	protected static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) -> {
		// Returning true lets the new value be stored. Example: a list with values "5","10","30"
		// and value "10" gives index 1, so the summary becomes the second entry; a value not in
		// the list gives index -1 and a null summary.
		String stringValue = value.toString();
		if (preference instanceof ListPreference) {
			// For list preferences, look up the correct display value in
			// the preference's 'entries' list.
			ListPreference listPreference = (ListPreference) preference;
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
		return true;
	};

	@Override
	public void onResume() {
		super.onResume();
		signInIfNeeded();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if(getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.settings);
			getSupportActionBar().setSubtitle("");
		}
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
		// The current value is read as a string with "" as default, so the preference must be
		// stored as a string.
		Log.d(TAG,"pref: " + preference.toString());
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
				PreferenceManager
						.getDefaultSharedPreferences(preference.getContext())
						.getString(preference.getKey(), ""));
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		app = (Evrinix2) getApplication();

		Toolbar toolbar = findViewById(R.id.app_bar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		toolbar.setTitleTextAppearance(this, R.style.NunitoBold);
		toolbar.setSubtitleTextAppearance(this, R.style.NunitoBold);
		setSupportActionBar(toolbar);

		// Display the fragment as the main content.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_settings, new SettingsFragment())
				.commit();

		checkAppVersion();

	}

	private void checkAppVersion() {
		Button btnVersion = findViewById(R.id.app_version_btn);
		btnVersion.setOnClickListener( (view) -> {
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.evrinix.android.evrinix2");
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		});
		// The version request runs off the main thread, and the button text is changed back on the
		// UI thread through runOnUiThread. Example: a server build of 42 against a version code of
		// 40 shows the out-of-date text followed by the server's version name.
		Thread thread = new Thread(()->{
			ApiManager apiManager = new ApiManager(getApplicationContext());
			JSONObject versions = apiManager.getGeneral().getVersions();
			runOnUiThread(()->{
				try {
					// A build above this one's version code is newer. Missing keys or a null response
					// fall into the catch and show the failure text.
					if(versions.getInt("build") > BuildConfig.VERSION_CODE){
						btnVersion.setText(String.format("%s %s", getString(R.string.app_out_of_date), versions.getString("name")));
					}else{
						btnVersion.setText(String.format("%s %s", getString(R.string.latest_app_version), BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"));
					}
				}catch(Exception e){
					btnVersion.setText(R.string.failed_to_check_version);
				}
			});
		});
		thread.start();
	}

	private void signInIfNeeded() {
		// Runs on every resume. With no login, or no stored locations, the user is signed out.
		// Otherwise an unfinished setup opens SetupActivity.
		if (!app.getApiManager().isLoggedIn() || app.getDatabase().locationDao().x_getAll().size() == 0 ) {
			app.getUtil().signOut(SettingsActivity.this, app.getDatabase(), true);
			app.setCrashlyticsUser();
		} else if (!app.isSetup()) {
			startActivity(new Intent(SettingsActivity.this, SetupActivity.class));
		}
	}

	/**
	 * This fragment shows the app's preferences.
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat {

		protected Evrinix2 app;
		/**
		 * Kept in fields so a category removed from the screen can be added back later when
		 * another location is chosen.
		 */
		private Preference tagsPreference;
		private Preference videoPreference;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// nothing to do
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			// Preferences are loaded here rather than in onCreatePreferences, before any
			// findPreference call below.
			addPreferencesFromResource(R.xml.preferences);

			app = (Evrinix2)requireActivity().getApplication();

			tagsPreference = findPreference("tags_preference_category");
			videoPreference = findPreference("video_preference_category");

			updateLocations();

			// The location list must be filled before the camera list and summaries are set for
			// the saved location.
			int locationId = app.getUserPreferences().getLocationId();

			updateCameras(locationId);

			bindPreferenceSummaryToValue(findPreference("pref_location_id"));
			bindPreferenceSummaryToValue(findPreference("pref_camera_id"));
			bindPreferenceSummaryToValue(findPreference("pref_video_duration"));
			bindPreferenceSummaryToValue(findPreference("pref_tag_expiration"));

			findPreference("pref_location_id").setOnPreferenceChangeListener(locationListener);

			findPreference("pref_camera_id").setOnPreferenceChangeListener(cameraListener);

			findPreference("pref_device_role").setOnPreferenceChangeListener(deviceRoleListener);

			updateTagCategory(locationId);

			updateDeviceRole(app.getUserPreferences().getDeviceRole());

			updateVideo(locationId);

		}

		private void updateDeviceRole(String deviceRole) {

			ListPreference preference = findPreference("pref_device_role");

			// Any role other than "Personal" gets the work summary and icon.
			if(deviceRole.equals("Personal")){
				preference.setSummary(R.string.device_role_summary_personal);
				preference.setIcon(R.drawable.ic_home_dark);
			}else{
				preference.setSummary(R.string.device_role_summary_work);
				preference.setIcon(R.drawable.ic_work);
			}

		}

		private final Preference.OnPreferenceChangeListener locationListener = new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {

				int locationId = Integer.parseInt(newValue.toString());

				int oldLocationId = app.getUserPreferences().getLocationId();

				Log.d(TAG,"pref: " + pref.toString() + " locationID: " + locationId + " oldlocationID: " + oldLocationId);

				// An empty last-updated value is stored only when the location really changes;
				// picking the same location again keeps it.
				if (locationId != oldLocationId) {
					app.getUserPreferences().setLastUpdated("");
				}

				sBindPreferenceSummaryToValueListener.onPreferenceChange(pref, newValue);

				updateTagCategory(locationId);

				updateCameras(locationId);

				// Locations with no cameras are left out of the list by updateLocations, so this
				// list is normally not empty.
				List<CameraEntity> cameraList = app.getDatabase().cameraDao().x_findByLocationId(locationId);

				if(cameraList.size() > 0){

					// Per-location file also written by cameraListener and read by updateCameras.
					SharedPreferences sharedPref = getContext().getSharedPreferences("Location_" + locationId, Context.MODE_PRIVATE);

					String cameraId = sharedPref.getString("Camera","");

					// The first camera is the fallback; a saved id of one of this location's cameras
					// takes priority.
					int newCamId = cameraList.get(0).getId();

					// Example: cameras 3 and 7 with a saved "7" give newCamId 7. A saved id not
					// found among them keeps 3.
					for (CameraEntity camera : cameraList) {
						if (String.valueOf(camera.getId()).equals(cameraId)) {
							newCamId = camera.getId();
						}
					}

					app.getUserPreferences().setCameraId(newCamId);

					Preference cameraPreference = findPreference("pref_camera_id");

					// The int is turned to a string by the summary listener, so the lookup matches
					// the string entry values.
					sBindPreferenceSummaryToValueListener.onPreferenceChange(cameraPreference, newCamId);

				}

				// Runs whether or not the location has cameras, so the video category follows the
				// new location.
				updateVideo(locationId);

				return true;
			}
		};

		private final Preference.OnPreferenceChangeListener cameraListener = new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {

				int locId = app.getUserPreferences().getLocationId();

				SharedPreferences sharedPref = getContext().getSharedPreferences("Location_" + locId, Context.MODE_PRIVATE);
				// Saved under the current location, so switching back to it brings this camera
				// back.
				sharedPref.edit().putString("Camera",(String)newValue).apply();

				sBindPreferenceSummaryToValueListener.onPreferenceChange(pref, newValue);

				return true;
			}
		};

		private final Preference.OnPreferenceChangeListener deviceRoleListener = (pref, newValue) -> {

			updateDeviceRole(String.valueOf(newValue));

			String prevDeviceRole = app.getUserPreferences().getDeviceRole();
			String updatedDeviceRole = String.valueOf(newValue);
			// Only a switch from Personal to Work, or from Work to Personal, starts or stops media
			// monitoring. Choosing the same role again does nothing.
			if(prevDeviceRole.equals("Personal") && updatedDeviceRole.equals("Work")){
				// The monitoring start point is reset and then set again before the service
				// starts.
				app.getInternalPreferences().resetMonitorDefaultMediaSince();
				app.getInternalPreferences().monitorDefaultMediaSince();
				WorkerUtils.startMonitorMediaService(requireContext());
			}else if(prevDeviceRole.equals("Work") && updatedDeviceRole.equals("Personal")){
				WorkerUtils.stopMonitorMediaService(requireContext());
				app.getInternalPreferences().resetMonitorDefaultMediaSince();
			}


			return true;
		};

		private void updateVideo(int locationId) {

			LocationEntity locationEntity = app.getDatabase().locationDao().x_findById(locationId);

			// For an unknown location id, the category is left as it is.
			if (locationEntity == null) return;

			if (!locationEntity.usesVideo()) {
				// Removing a category that is not shown, or adding one that already is, relies on
				// PreferenceGroup handling that case.
				getPreferenceScreen().removePreference(videoPreference);
			} else {
				getPreferenceScreen().addPreference(videoPreference);
			}

		}

		protected void updateTagCategory(int locationId) {

			LocationEntity locationEntity = app.getDatabase().locationDao().x_findById(locationId);

			if (locationEntity == null) return;

			if (!locationEntity.usesTags()) {
				getPreferenceScreen().removePreference(tagsPreference);
			} else {
				getPreferenceScreen().addPreference(tagsPreference);
			}

		}


		private void updateLocations() {

			ListPreference preference = findPreference("pref_location_id");

			List<CharSequence> charSequences = new ArrayList<>();
			List<CharSequence> charSequenceIds = new ArrayList<>();
			List<LocationEntity> locationList = app.getDatabase().locationDao().x_getAll();
			// Only locations with at least one camera are offered. Entries and values are built in
			// the same order, so index i names and identifies the same location.
			for(LocationEntity location: locationList){
				List<CameraEntity> cameraList = app.getDatabase().cameraDao().x_findByLocationId(location.getId());
				if(cameraList.size() > 0){
					charSequences.add(location.getName());
					charSequenceIds.add(String.valueOf(location.getId()));
				}

			}

			preference.setEntries(charSequences.toArray(new CharSequence[0]));
			preference.setEntryValues(charSequenceIds.toArray(new CharSequence[0]));

		}

		protected void updateCameras(int locationId) {

			ListPreference preference = findPreference("pref_camera_id");

			List<CharSequence> charSequences = new ArrayList<>();
			List<CharSequence> charSequenceIds = new ArrayList<>();

			SharedPreferences sharedPref = getContext().getSharedPreferences("Location_" + locationId, Context.MODE_PRIVATE);
			String cameraId = sharedPref.getString("Camera","");
			int defaultIndex = 0;

			int i = 0;

			List<CameraEntity> cameraList = app.getDatabase().cameraDao().x_findByLocationId(locationId);
			for(CameraEntity camera: cameraList){
				charSequences.add(camera.getName());
				charSequenceIds.add(String.valueOf(camera.getId()));
				// The saved id is matched by its string form. If none matches, defaultIndex stays
				// 0, the first camera.
				if(!cameraId.isEmpty() && String.valueOf(camera.getId()).equals(cameraId) ){
					defaultIndex = i;
				}
				i++;
			}

			preference.setEntries(charSequences.toArray(new CharSequence[0]));
			preference.setEntryValues(charSequenceIds.toArray(new CharSequence[0]));

			// With no saved camera, the value and summary are left for the preference's own stored
			// value and the summary listener.
			if(!cameraId.isEmpty() && charSequenceIds.size() > 0) {
				preference.setValue(String.valueOf(charSequenceIds.get(defaultIndex)));
				preference.setSummary(charSequences.get(defaultIndex));
			}

		}

	}
}
