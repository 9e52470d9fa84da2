/*
 * Shows the stored labels filtered by an optional date and a typed key, and lets the user mark
 * labels active singly or in bulk. The date (searchCal, yyyy/MM/dd or empty) and key (searchKey)
 * are joined into searchFilter, which the adapter queries. Both parts are saved to preferences in
 * onPause and restored in onCreate. initLabels runs each query on the disk executor and applies
 * the result on the main thread. With a network connection a loader with id 0 syncs labels. When
 * it finishes, or when the reload menu item runs the same loader directly, the list is refreshed,
 * expired labels are deleted in the background, and the list is refreshed again.
 */
package com.evrinix.android.evrinix2.ui;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.db.entities.LabelEntity;
import com.evrinix.android.evrinix2.utils.LabelsLoader;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddLabelsActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, LoaderManager.LoaderCallbacks<ArrayList<LabelEntity>>, DatePickerDialog.OnDateSetListener {
    private static final String TAG = "AddLabelsActivity";

    /**
     * Preference file holding savedKey and savedCal between visits; written in onPause and read
     * back in onCreate.
     */
    private static final String PREFS_NAME = "UserPrefs";

    /**
     * Set through initLoader/onCreateLoader when online, or lazily by the reload item; stays null
     * when the screen opened offline until reload is used.
     */
    private LabelsLoader labelsLoader;
    private AddLabelsRecyclerViewAdapter labelsAdapter;
    private RecyclerView recyclerView;

    private Evrinix2 app;

    private ProgressDialog progressDialog;
    /**
     * searchFilter is always rebuilt as searchCal + " " + searchKey; with no date and key "ab" it
     * is " ab", and searchLabels trims the leading space.
     */
    private String searchCal = "";
    private String searchKey = "";
    private String searchFilter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_labels);

        //make the app globally available
        if (app == null) {
            // Needed before the network check and initLabels, which both go through the
            // application object.
            app = (Evrinix2) getApplication();
        }

        final TextInputEditText searchHeader = findViewById(R.id.search_box);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> {
            finish();
        });
        final ImageButton calendarButton = findViewById(R.id.calendar);

        calendarButton.setOnClickListener(view -> {
            showDatePickerDialog();
            hideKeyboard(calendarButton);
        });

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // restore the last search key and calendar filter
        String savedKey = preferences.getString("savedKey", "");
        String savedCal = preferences.getString("savedCal", "");

        Log.d(TAG, "SavedKey: " + savedKey + "  SavedCal: " + savedCal);

        searchKey = savedKey;
        searchCal = savedCal;
        // Built here so that initLabels, called later in onCreate, searches with the restored
        // filter on its first run.
        searchFilter = searchCal.concat(" ").concat(searchKey);

        searchHeader.setText(searchKey);
        // Tints the calendar button to match the restored date filter.
        toggleCal();

        final CheckBox selectAll = findViewById(R.id.select_all_label);

        selectAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // labelsAdapter is created by initLabels later in onCreate, which completes before
                // any click is delivered.
                labelsAdapter.selectAll();
                hideKeyboard(selectAll);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(
                Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(getString(R.string.synchronizing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Without a network the loader never starts, and the list shows only what is already
        // stored locally.
        if (app.isNetworkConnected()) {
            if (app.getUserPreferences().getLastUpdated() == "") {
                // The spinner shown here is dismissed in onLoadFinished.
                progressDialog.show();
            }
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            // Loader id 0. onLoadFinished refreshes the list once syncing ends.
            // After a rotation the retained loader comes back here without onCreateLoader.
            labelsLoader = (LabelsLoader) loaderManager.initLoader(0, null, this);
        }

        // Must be found before initLabels runs, since initLabels calls swapAdapter on it.
        recyclerView = findViewById(R.id.add_labels_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        final Button btnDone = findViewById(R.id.btn_done);
        btnDone.setOnClickListener(view -> {
            finish();
        });

        final Button clearAllBtn = findViewById(R.id.clear_all_button);

        clearAllBtn.setOnClickListener(view -> {
            selectAll.setChecked(false);
            labelsAdapter.clearAllLabels();
            hideKeyboard(clearAllBtn);
        });

        searchHeader.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke replaces searchKey and reruns the database search.
                performSearch(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Creates the adapter and starts the first search; the select-all and clear handlers, and
        // the check at the end of onCreate, all rely on labelsAdapter existing.
        initLabels();

        final ImageButton clearSearchButton = findViewById(R.id.clear_search_text);

        clearSearchButton.setOnClickListener(view -> {
            // Clearing the text fires onTextChanged, so the search reruns with an empty key.
            searchHeader.getText().clear();
            hideKeyboard(clearSearchButton);
        });

        final ImageButton resetFilterButton = findViewById(R.id.reset_filter_button);

        resetFilterButton.setOnClickListener(view -> {
            searchCal = "";
            toggleCal();

            // Both calls fire the text watcher, which rebuilds searchFilter with the date already
            // cleared above and reruns the search.
            searchHeader.setText(null);
            searchHeader.getText().clear();
            hideKeyboard(resetFilterButton);
        });

        Log.d(TAG, "should select all: " + labelsAdapter.isAllSelected() + " filter size: " + labelsAdapter.getItemCount());

        // Runs before the background search has posted back, so the adapter may still hold its
        // initial empty list; the callback posted in initLabels sets this box again once results
        // arrive.
        if(labelsAdapter.getItemCount() == 0) {
            selectAll.setChecked(false);
        } else {
            selectAll.setChecked(labelsAdapter.isAllSelected());
        }

    }

    /**
     * Only params[0] is read, and the date part is kept as it is.
     */
    public void performSearch(CharSequence... params) {
        searchKey = params[0].toString();
        searchFilter = searchCal.concat(" ").concat(searchKey);
        initLabels();
    }

    @Override
    protected void onPause() {
        // commit writes synchronously, so both filters are stored before the activity can be
        // stopped.
        super.onPause();

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("savedKey", searchKey);
        editor.putString("savedCal", searchCal);

        editor.commit();
    }

    /**
     * Always clears focus from the search box whatever view is passed; the passed view only
     * supplies the window token used to hide the keyboard.
     */
    public void hideKeyboard(View view) {
        TextInputEditText searchHeader = findViewById(R.id.search_box);
        searchHeader.clearFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The adapter is created once and reused. searchLabels reads the database, so it runs on the
     * diskIO executor, and the result is applied on the main thread because it touches views. The
     * syncCheckBox and swapAdapter below run at once, on whatever list the adapter already holds.
     * Overlapping calls each post their own result, and the last one posted replaces the rest.
     */
    private void initLabels() {

        if (labelsAdapter == null) {
            labelsAdapter = new AddLabelsRecyclerViewAdapter(new ArrayList<>(), app, this);
        }

        Handler mainThread = new Handler(Looper.getMainLooper());

        app.getAppExecutors().diskIO().execute(() -> {
            // searchFilter is read when the task runs, not when it is queued.
            final List<LabelEntity> filterLabels = labelsAdapter.searchLabels(searchFilter);

            mainThread.post(() -> {
                labelsAdapter.setLabels(filterLabels);
                labelsAdapter.syncCheckBox();

                final CheckBox selectAll = findViewById(R.id.select_all_label);
                selectAll.setChecked(labelsAdapter.isAllSelected());

                // update the labels total ui
                labelsAdapter.updateLabelCount();

                // update the selected labels total ui
                labelsAdapter.updateSelectedLabelCount();

                Log.d(TAG, "Finished Searching labels");
            });
        });

        labelsAdapter.syncCheckBox();

        // Swapping in the same adapter with true recycles the existing item views.
        recyclerView.swapAdapter(labelsAdapter, true);

        Log.d(TAG, "search filter: " + searchFilter);
    }


    /**
     * One tint marks an active date filter and the other marks none.
     */
    private void toggleCal() {
        final ImageButton calendarButton = findViewById(R.id.calendar);

        if (!searchCal.isEmpty()) {
            calendarButton.setColorFilter(Color.parseColor("#ff7200"));
        } else if (searchCal.isEmpty()) {
            calendarButton.setColorFilter(Color.parseColor("#0C0C0C"));
        }
    }

    /**
     * The picker opens at today, or at the saved date when one is set. The neutral "All Days"
     * button drops only the date part, keeps searchKey, reruns the search and resets the tint.
     */
    private void showDatePickerDialog() {

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this,
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

        datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "All Days", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchCal = "";
                searchFilter = searchCal.concat(" ").concat(searchKey);
                Log.d(TAG, "All days filter: " + searchFilter);
                initLabels();
                toggleCal();
            }
        });

        if (searchCal.length() > 0) {
            Log.d(TAG, "datepicked: " + searchCal);
            String[] parts = searchCal.split("/");
            int year = Integer.valueOf(parts[0]);
            // Stored months run 1 to 12 while DatePicker months start at 0, so a month part of 07
            // becomes 6.
            int month = Integer.valueOf(parts[1]) - 1;
            int day = Integer.valueOf(parts[2]);
            Log.d(TAG, "month: " + month);
            datePickerDialog.updateDate(year, month, day);
        }

        datePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // month is zero based, hence +1. Parsing and formatting again zero-pads the parts: month 0
        // and day 5 give a/1/5, then a/01/05. That matches the yyyy/MM/dd form that
        // showDatePickerDialog splits. On ParseException the error is only printed and the filter
        // stays unchanged.
        String dateString = year + "/" + String.valueOf(month + 1) + "/" + day;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date date;
        try {
            date = sdf.parse(dateString);
            searchCal = sdf.format(date);
            Log.d(TAG, searchCal);
            searchFilter = searchCal.concat(" ").concat(searchKey);
            initLabels();
            toggleCal();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Loader<ArrayList<LabelEntity>> onCreateLoader(int id, @Nullable Bundle args) {
        labelsLoader =
                new LabelsLoader(this);
        return labelsLoader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ArrayList<LabelEntity>> loader, ArrayList<LabelEntity> data) {
        Log.d(TAG, "onLoadFinished: Start");
        initLabels();
        Log.d(TAG, "onLoadFinished: initLabels finished");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Handler uiThread = new Handler(Looper.getMainLooper());
        app.getAppExecutors().diskIO().execute(() -> {
            labelsLoader.deleteExpiredLabels();
            uiThread.post(() -> {
                initLabels();
            });
        });
        Log.d(TAG, "onLoadFinished: progressDialog dismissed");
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ArrayList<LabelEntity>> loader) {

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        int itemId = item.getItemId();

        if (itemId == R.id.navigation_reload) {
            Log.d(TAG, "Reload Labels!");
            app.getUserPreferences().setLastUpdated("");
            item.setEnabled(false);
            if (progressDialog != null) {
                progressDialog.show();
            }
            if (labelsLoader == null) {
                // Needed when the screen opened offline, since no loader was created in onCreate.
                labelsLoader = new LabelsLoader(this);
            }

            Handler uiThread = new Handler(Looper.getMainLooper());
            app.getAppExecutors().diskIO().execute(() -> {
                labelsLoader.loadInBackground();
                uiThread.post(() -> {
                    item.setEnabled(true);
                    initLabels();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                });
                labelsLoader.deleteExpiredLabels();
                uiThread.post(() -> {
                    initLabels();
                });
            });

            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_labels, menu);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        return false;
    }
}
