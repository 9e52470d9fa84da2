/*
 * Shows the media files for one history tab, and shows a no-media message instead when none of its
 * folders hold files. onCreate picks the folders from the tab argument and builds the adapter, and
 * onCreateView attaches the adapter to the list. onResume then checks the folders and reloads the
 * adapter's list, so the views exist before they are touched. Upload progress reports are pushed
 * into visible rows by transfer id.
 */
package com.evrinix.android.evrinix2.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A fragment representing a list of media items.
 */
public class MediaListFragment extends Fragment {

    /**
     * Which history tab this list shows, read from the TAB argument.
     */
    private int tab;
    private RecyclerView mRecyclerView;
    private TextView mNoMediaFound;
    private MediaRecyclerViewAdapter mAdapter;
    /**
     * Folders to scan: the uploading and waiting folders for the waiting tab, or each entry of the
     * uploaded folder for the uploaded tab.
     */
    private List<String> mPaths;

    public MediaListFragment() {
    }

    public int getTab() {
        return tab;
    }

    /**
     * Looks one level deep and returns true for any plain file or any non-empty subfolder directly
     * inside path. A folder holding only empty subfolders counts as empty, and a path that cannot
     * be listed gives false.
     */
    private boolean pathHasFiles(String path) {
        File[] dirs = new File(path).listFiles();

        if (dirs == null || dirs.length == 0) {
            return false;
        }

        for (File file : dirs) {
            if (file.isDirectory() && file.listFiles() != null
                    && Objects.requireNonNull(file.listFiles()).length != 0) {
                return true;
            }
            if (!file.isDirectory() && file.exists()) {
                return true;
            }
        }

        return false;
    }

    public void checkForMedia() {
        // Stops at the first path that has files; with no paths the loop never runs, so the list
        // stays shown.
        boolean hasFiles = true;
        for (String path : mPaths) {
            hasFiles = pathHasFiles(path);
            if (hasFiles) {
                break;
            }
        }
        if (hasFiles) {
            mNoMediaFound.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mNoMediaFound.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onResume, after the views exist; it refreshes both the visibility and the
     * adapter's file list.
     */
    public void notifyChange() {
        checkForMedia();
        mAdapter.updateFileList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            // A missing TAB value falls back to the waiting tab.
            tab = args.getInt("TAB", HistoryFragment.KEY_TAB_WAITING);
            mPaths = new ArrayList<>();

            Util util = new Util(requireContext());
            if (tab == HistoryFragment.KEY_TAB_WAITING) {
                mPaths.add(util.getUploadingFolder());
                mPaths.add(util.getWaitingFolder());
            } else if (tab == HistoryFragment.KEY_TAB_UPLOADED) {
                List<File> pathEntries = new ArrayList<>();
                File[] tmpArray = new File(util.getUploadedFolder()).listFiles();

                if (tmpArray != null) {
                    Collections.addAll(pathEntries, tmpArray);
                    // Newest first
                    Collections.sort(pathEntries, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
                }
                for (File pathEntry : pathEntries) {
                    mPaths.add(pathEntry.getAbsolutePath());
                }
            }
        }
        // Only the waiting tab passes true to the adapter.
        mAdapter = new MediaRecyclerViewAdapter(mPaths, requireActivity(), tab == HistoryFragment.KEY_TAB_WAITING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_media_list, container, false);
        mNoMediaFound = v.findViewById(R.id.text_no_media_to_display);
        // Set the adapter
        mRecyclerView = v.findViewById(R.id.media_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyChange();
    }

    public void updateUploadProgress(String id, int percentage) {
        Log.d("MediaListFragment", id + " progress updated to " + percentage);
        // A zero percentage is ignored, so a bar appears only once progress has started.
        if (id == null || percentage == 0) {
            return;
        }
        // Only rows currently attached to the RecyclerView are scanned, so a row scrolled off
        // screen is not updated. The first row with a matching transferId takes the update.
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            MediaRecyclerViewAdapter.ViewHolder viewHolder = (MediaRecyclerViewAdapter.ViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
            Log.d("MediaListFragment", viewHolder.toString());
            if (viewHolder.transferId != null && viewHolder.transferId.equals(id) && percentage > 0) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setProgress(percentage);
                return;
            }
        }
    }
}
