/*
 * Shows uploads as two swipeable pages: one for files waiting to upload and one for files already
 * uploaded. Each page is a MediaListFragment whose "TAB" argument says which list it holds. The
 * pager and tabs are rebuilt on every resume, but only while ApiManager reports a login; after
 * that, each child page is asked to refresh. The page last selected is kept in selectedTab by a
 * page-change listener and is restored whenever the tabs are refreshed. Other code reaches this
 * fragment through the UpdateUI callbacks and updateUploadProgress, which pass refreshes and
 * progress on to the child pages.
 */
package com.evrinix.android.evrinix2.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.transition.TransitionInflater;
import androidx.viewpager.widget.ViewPager;

import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.api.ApiManager;
import com.evrinix.android.evrinix2.utils.UpdateUI;
import com.evrinix.android.evrinix2.utils.UploadStats;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class HistoryFragment extends Fragment implements UpdateUI {
    private static final String TAG = "HistoryFragment";
    /**
     * The tab keys are also pager positions: 0 is the waiting page and 1 the uploaded page, and
     * the same values go into each page's "TAB" argument.
     */
    public static final int KEY_TAB_WAITING = 0;
    public static final int KEY_TAB_UPLOADED = 1;


    private ViewPager mViewPager;
    private PagerAdapter adapter;
    private TabLayout tabLayout;
    /**
     * An instance field, so it outlives view recreation; it starts on the waiting page and changes
     * only through the listener set in initTabs.
     */
    private int selectedTab = KEY_TAB_WAITING;
    private UploadStats uploadStats;
    private ApiManager apiManager;

    public HistoryFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TransitionInflater inflater = TransitionInflater.from(requireContext());
        setEnterTransition(inflater.inflateTransition(R.transition.slide_right));
        setExitTransition(inflater.inflateTransition(R.transition.fade));

        apiManager = new ApiManager(requireContext());
        uploadStats = new UploadStats(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_history, container, false);

        //=================== VIEW PAGER ==================
        mViewPager = view.findViewById(R.id.media_list);

        //=================== TAB LAYOUT ==================
        tabLayout = view.findViewById(R.id.media_tabs);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Tabs are built on resume rather than in onCreateView, so a login that happened while the
        // fragment was paused is picked up on the next resume.
        initTabs();
        updateTabs();
    }


    //=================== UPDATE UI ==================

    private void initTabs() {
        // When not logged in, no new adapter or listener is set and the pager keeps whatever it
        // had before.
        if (apiManager.isLoggedIn()) {
            // A new adapter is made each time, but FragmentPagerAdapter looks up pages already
            // held by the child fragment manager, so existing MediaListFragments are reused rather
            // than recreated.
            adapter = new PagerAdapter(getChildFragmentManager());
            mViewPager.setAdapter(adapter);
            // With only two pages, a limit of 2 keeps both pages alive, so both are in the child
            // fragment list that updateTabs walks.
            mViewPager.setOffscreenPageLimit(2);
            // The listener of an earlier resume is dropped; setupWithViewPager adds its own again.
            mViewPager.clearOnPageChangeListeners();
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // don't need this method
                }
                @Override
                public void onPageSelected(int position) {
                    // Saved so that updateTabs and the next resume return to this page.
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
    public void updateTabs() {
        // Restores the remembered page, then has each child page reload through notifyChange.
        // Every child fragment is cast to MediaListFragment, so this fragment's child manager must
        // hold only those pages.
        mViewPager.setCurrentItem(selectedTab);
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment f : fragments) {
            MediaListFragment fragment = ((MediaListFragment) f);
            fragment.notifyChange();
        }
    }

    @Override
    public void updateUI() {
        updateWaiting();
        updateUploaded();
    }

    public void updateWaiting() {
        // A tab exists only after initTabs has run setupWithViewPager while logged in, so no
        // refresh happens before that.
        if (tabLayout.getTabAt(KEY_TAB_WAITING) != null) {
            updateTabs();
        }
    }

    public void updateUploaded() {
        // Same guard as updateWaiting, for the uploaded tab.
        if (tabLayout.getTabAt(KEY_TAB_UPLOADED) != null) {
            updateTabs();
        }
    }

    public void updateUploadProgress(String fileName, int progress) {
        // Only the first child whose tab is the waiting page gets the progress; the loop stops
        // there, after asking the adapter to redraw its pages.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment f : fragments) {
            MediaListFragment fragment = ((MediaListFragment) f);
            if (fragment.getTab() == KEY_TAB_WAITING) {
                fragment.updateUploadProgress(fileName, progress);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void updateUI(int i) {}


    //=================== PAGER ==================

    public class PagerAdapter extends FragmentPagerAdapter {
        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // A new page is built for each position asked for, and the "TAB" argument tells it
            // which list to show; any position other than 0 or 1 gives null.
            MediaListFragment fragment = new MediaListFragment();
            Bundle args = new Bundle();

            switch (position) {

                case KEY_TAB_WAITING :
                    args.putInt("TAB", KEY_TAB_WAITING);
                    fragment.setArguments(args);
                    return fragment;
                case KEY_TAB_UPLOADED :
                    args.putInt("TAB", KEY_TAB_UPLOADED);
                    fragment.setArguments(args);
                    return fragment;
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {

                case KEY_TAB_WAITING:
                    // Titles come from string resources in upper case; a position outside the two
                    // tabs has no title.
                    return getResources().getString(R.string.awaiting_upload).toUpperCase();
                case KEY_TAB_UPLOADED:
                    return getResources().getString(R.string.uploaded_today).toUpperCase();
            }
            return null;
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the two tab keys.
            return 2;
        }
    }
}
