/*
 * Builds the home screen: a network state glyph, an uploading or uploaded-today label with a
 * progress bar, and a pager of label and tag pages for the user's chosen location. On each resume
 * it expires tags, checks the network, starts a location sync on the network executor, refreshes
 * the upload label and rebuilds the tabs. Which pages exist depends on whether the location uses
 * labels, tags or both. Tab titles carry counts read from the database by updateTabs, which runs
 * on the main-thread executor and is queued again after every location sync. Upload counts come
 * from one UploadStats shared through a static field.
 */
package com.evrinix.android.evrinix2.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.transition.TransitionInflater;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.db.entities.LocationEntity;
import com.evrinix.android.evrinix2.utils.ExecutorCallback;
import com.evrinix.android.evrinix2.utils.Result;
import com.evrinix.android.evrinix2.utils.UpdateUI;
import com.evrinix.android.evrinix2.utils.UploadStats;
import com.evrinix.android.evrinix2.utils.Util;
import com.google.android.material.tabs.TabLayout;

import java.util.Date;

public class HomeFragment extends Fragment implements UpdateUI {
    public static final String TAG = "HomeFragment";

    private ViewPager mViewPager;
    private PagerAdapter adapter;
    private TabLayout tabLayout;
    private ProgressBar mUploadProgress;
    private TextView mUploadedToday;
    /**
     * The pager position to restore; it is kept by the page-change listener and applied in
     * updateTabs.
     */
    private int selectedTab = 0;
    private Date lastLocationSync;
    private Evrinix2 app;

    /**
     * Static, so one instance serves every HomeFragment; getUploadStats creates it lazily with the
     * first context that asks.
     */
    private static UploadStats uploadStats;

    /**
     * checkNetwork never produces VERIFYING; updateNetworkGlyph shows it, like DISCONNECTED, as
     * disconnected.
     */
    private enum NetworkType {WIFI, MOBILE, OTHER, DISCONNECTED, VERIFYING}

    public HomeFragment() {
    }

    // --------------------> LIFECYCLE <--------------------
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {

        final View view = inflater.inflate(R.layout.fragment_home, container, false);

        //=================== VIEW PAGER ==================
        mViewPager = view.findViewById(R.id.viewpager);

        //=================== TAB LAYOUT ==================
        tabLayout = view.findViewById(R.id.tabs);

        //=================== UPLOAD PROGRESS ==============
        mUploadProgress = view.findViewById(R.id.upload_progress);
        mUploadedToday = view.findViewById(R.id.stats_uploaded_today);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TransitionInflater inflater = TransitionInflater.from(requireContext());
        setEnterTransition(inflater.inflateTransition(R.transition.slide_left));
        setExitTransition(inflater.inflateTransition(R.transition.fade));

        // The Evrinix2 application object supplies the executors, database, preferences and
        // network state used throughout this fragment.
        app = (Evrinix2)requireActivity().getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tags are expired before any counts are read, then the network glyph and location sync
        // run, and tabs are rebuilt last. updateUI itself checks the network and queues a sync
        // again.
        Util.expireTags(requireContext());
        checkNetwork();
        syncLocation();
        updateUI();
        initTabs();
    }



    // --------------------> UPDATE UI <--------------------

    @Override
    public void updateUI() {
        // Example: 2 waiting plus 1 uploading gives 3. With a network, the bar shows and the label
        // reads the uploading string. With no network, or 0 active, the bar hides but keeps its
        // space, and the label shows the uploaded-today count from internal preferences.
        int activeCount = getUploadStats().getWaiting() + getUploadStats().getUploading();

        if (app.isNetworkConnected() && activeCount > 0) {
            mUploadProgress.setVisibility(View.VISIBLE);
            mUploadedToday.setText(getResources().getString(R.string.uploading));
            Log.d(TAG, "setUploadingLabel: uploading = " + activeCount);
        } else {
            mUploadProgress.setVisibility(View.INVISIBLE);
            int uploaded = app.getInternalPreferences().getUploadedToday();
            mUploadedToday.setText(String.format("%s %s", uploaded, getResources().getString(R.string.uploaded)));
            Log.d(TAG, "setUploadingLabel: uploaded = " + uploaded);
        }
        // Each refresh also updates the network glyph and queues a location sync, which in turn
        // queues updateTabs.
        checkNetwork();
        syncLocation();
    }

    @Override
    public void updateUI(int i) {}

//=================== TABS ================

    public void initTabs() {

        // Any exception while reading the location is treated like having no location:
        // completeInitTabs(null) leaves the pager and tabs as they were.
        try {
            if (app.isSetup()) {
                LocationEntity location = app.getDatabase()
                        .locationDao()
                        .x_findById(app.getUserPreferences().getLocationId());

                completeInitTabs(location);
            } else {
                completeInitTabs(null);
            }
        } catch (Exception e) {
            completeInitTabs(null);
        }

    }
    private void completeInitTabs(LocationEntity location) {
        // Without a location nothing is built; adapter keeps its previous value (null the first
        // time), so updateTabs returns early.
        if (location != null) {

            // The adapter fixes which pages exist from the location's label and tag flags. Its
            // counts start at 0 until the updateTabs task fills them in.
            adapter = new PagerAdapter(getChildFragmentManager(), location.usesLabels(), location.usesTags());
            updateTabs();

            mViewPager.setAdapter(adapter);
            // The listener of an earlier resume is dropped; setupWithViewPager adds its own again.
            mViewPager.clearOnPageChangeListeners();
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // don't need this method
                }

                @Override
                public void onPageSelected(int position) {
                    // Saved so that updateTabs brings the pager back to this page.
                    selectedTab = mViewPager.getCurrentItem();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // don't need this method
                }
            });
            tabLayout.setupWithViewPager(mViewPager);
        }
    }

    //================= NETWORK ================

    private void updateNetworkGlyph(NetworkType networkState) {

        // Views are looked up on each call rather than cached; requireView throws if the fragment
        // currently has no view.
        TextView mNetworkStatus = requireView().findViewById(R.id.network_status);
        AppCompatImageView mNetworkGlyph = requireView().findViewById(R.id.network_glyph);

        if (networkState == NetworkType.WIFI) {
            mNetworkStatus.setText(R.string.wifi_connected);
            mNetworkGlyph.setImageResource(R.drawable.icon_wifi_connected);
        } else if (networkState == NetworkType.MOBILE) {
            mNetworkStatus.setText(R.string.mobile_connected);
            // The mobile and other glyphs are loaded as vector drawables through
            // VectorDrawableCompat and wrapped with DrawableCompat, while the wifi and
            // disconnected glyphs use setImageResource.
            mNetworkGlyph.setImageDrawable(DrawableCompat.wrap(VectorDrawableCompat.create(getResources(), R.drawable.icon_mobile_connected, null)));
        } else if (networkState == NetworkType.OTHER) {
            mNetworkStatus.setText(R.string.other_connected);
            mNetworkGlyph.setImageDrawable(DrawableCompat.wrap(VectorDrawableCompat.create(getResources(), R.drawable.icon_other_connected, null)));
        } else  {
            mNetworkStatus.setText(R.string.disconnected);
            mNetworkGlyph.setImageResource(R.drawable.icon_disconnected);
        }
    }

    private class UploadStatus {

        /**
         * Counts are read on the disk-IO executor, and the callback receives a Result.Success on
         * that same thread.
         */
        public void getResult(Evrinix2 app, final ExecutorCallback<MiniStats> callback) {
            app.getAppExecutors().diskIO().execute(() -> {
                MiniStats miniStats = new MiniStats();
                // numUploading sums waiting and uploading; uploaded holds today's count as text.
                miniStats.numUploading = getUploadStats().getWaiting() + getUploadStats().getUploading();
                miniStats.uploaded = String.valueOf(getUploadStats().getUploadedToday());
                callback.onComplete(new Result.Success<>(miniStats));
            });
        }
    }
    /**
     * A plain holder for the two values that UploadStatus reports.
     */
    private static class MiniStats {
        public int numUploading;
        public String uploaded;
        public MiniStats() {}
    }

    // --------------------> PRIVATE METHODS <--------------------

    private void syncLocation() {
        // The sync runs on the network-IO executor. updateTabs is then called from that thread and
        // hands its work to the main-thread executor, so the counts and titles reflect the synced
        // locations.
        app.getAppExecutors().networkIO().execute(() -> {
            app.getLocationSettings().syncAllLocations();
            updateTabs();
        });
    }

    private void checkNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager)
                requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the glyph is left unchanged.
        if (connMgr == null) {
            return;
        }
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Only an active network in the CONNECTED state counts; a network that is connecting or
        // absent shows as disconnected.
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            // TYPE_MOBILE and TYPE_WIFI map to their own glyphs; any other connected type, such as
            // ethernet, shows as OTHER.
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                updateNetworkGlyph(NetworkType.MOBILE);
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                updateNetworkGlyph(NetworkType.WIFI);
            } else {
                updateNetworkGlyph(NetworkType.OTHER);
            }
        } else {
            updateNetworkGlyph(NetworkType.DISCONNECTED);
        }
    }

    public void updateTabs() {

        app.getAppExecutors().mainThread().execute(() -> {

            // There is nothing to update before setup or before completeInitTabs has created an
            // adapter.
            if (!app.isSetup() || adapter == null) {
                return;
            }

            LocationEntity location = app.getDatabase()
                    .locationDao()
                    .x_findById(app.getUserPreferences().getLocationId());

            if (location == null) {
                return;
            }

            // Only the counts for features the location uses are refreshed; the other count keeps
            // its last value.
            if (location.usesLabels()) {
                int numLabels = app.getDatabase()
                        .labelDao()
                        .x_getActiveByLocationId(app.getUserPreferences().getLocationId())
                        .size();
                adapter.setNumLabels(numLabels);
            }
            if (location.usesTags()) {
                // Tags are counted across all tags, while labels are counted only as active labels
                // of this location.
                int numTags = app.getDatabase().tagDao().x_getAll().size();
                adapter.setNumTags(numTags);
            }
            mViewPager.setCurrentItem(selectedTab);
            // Counts are changed without notifying the adapter, so each tab's text is rewritten
            // from getPageTitle. For example, 3 labels and 1 tag give "3 LabelS" and "1 Tag".
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                tabLayout.getTabAt(i).setText(mViewPager.getAdapter().getPageTitle(i));
            }
            // hide the tab bar when only one of labels or tags is in use
            tabLayout.setVisibility(location.usesLabels() != location.usesTags() ? View.GONE : View.VISIBLE);
        });
    }

    private UploadStats getUploadStats() {
        // The first call needs an attached context; later calls return the shared instance.
        if (uploadStats == null) {
            uploadStats = new UploadStats(requireContext());
        }
        return uploadStats;
    }

    // --------------------> PAGER ADAPTER <--------------------

    public static class PagerAdapter extends FragmentPagerAdapter {
        /**
         * A static class, so it holds no reference to the fragment; its flags are set by the
         * constructor and its counts by updateTabs through the setters.
         */
        boolean usesLabels;
        boolean usesTags;
        ActiveLabelsFragment activeLabelsFragment;
        TagFragment tagFragment;
        int numLabels;
        int numTags;

        PagerAdapter(FragmentManager fm, boolean usesLabels, boolean usesTags) {
            super(fm);
            this.usesLabels = usesLabels;
            this.usesTags = usesTags;
        }

        @Override
        public Fragment getItem(int position) {

            // A location that uses neither labels nor tags has no pages.
            if (!usesLabels && !usesTags) {
                return null;
            }
            switch (position) {

                case 0:
                    // Position 0 is labels when labels are used and tags otherwise; both come from
                    // fragments cached in this adapter.
                    if (usesLabels) {
                        return getActiveLabelsFragment();
                    } else {
                        return getTagFragment();
                    }
                case 1:
                    // Position 1 exists only when both are used (getCount is 2), and it always
                    // gets a new TagFragment rather than the cached one.
                    return new TagFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // The page count follows the flags: both gives 2, one gives 1, neither gives 0.
            if (usesLabels && usesTags) {
                return 2;
            } else if (usesLabels || usesTags) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position mapping as getItem.
            if (!usesLabels && !usesTags) {
                return null;
            }
            switch (position) {
                case 0:
                    if (usesLabels) {
                        return labelTitle();
                    } else {
                        return tagTitle();
                    }
                case 1:
                    return tagTitle();
                default:
                    return null;
            }
        }

        private ActiveLabelsFragment getActiveLabelsFragment() {
            if (activeLabelsFragment == null) {
                activeLabelsFragment = new ActiveLabelsFragment();
            }
            return activeLabelsFragment;
        }

        private TagFragment getTagFragment() {
            if (tagFragment == null) {
                tagFragment = new TagFragment();
            }
            return tagFragment;
        }

        /**
         * Example: 1 gives "1 Label", while 0 gives "0 LabelS" and 4 gives "4 LabelS"; the plural
         * suffix is a capital S.
         */
        private String labelTitle() {
            String title;
            title = numLabels + " Label";
            if (numLabels > 1 || numLabels == 0) {
                title += "S";
            }
            return title;
        }

        /**
         * Same rule as labelTitle: 0 gives "0 TagS" and 1 gives "1 Tag".
         */
        private String tagTitle() {
            String title = numTags + " Tag";
            if (numTags > 1 || numTags == 0) {
                title += "S";
            }
            return title;
        }

        /**
         * The setters only store the count; the titles change once updateTabs rewrites the tab
         * texts.
         */
        void setNumLabels(int numLabels) {
            this.numLabels = numLabels;
        }

        void setNumTags(int numTags) {
            this.numTags = numTags;
        }
    }
}
