/*
 * Shows the tags stored in the app database in a RecyclerView, with one button that deletes them
 * all and another that opens TagScanActivity. When the scan screen returns, the list is reloaded
 * from the database, and if the user preference asks for it and at least one tag exists, the
 * still-image camera opens. After a delete and on every resume, the parent fragment, cast to
 * HomeFragment, is told to update its tabs, and the clear button is enabled only while tags exist.
 */
package com.evrinix.android.evrinix2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.db.AppDatabase;
import com.evrinix.android.evrinix2.db.entities.TagEntity;

import java.util.List;

public class TagFragment extends Fragment {

    protected TagsRecyclerViewAdapter tagsAdapter;
    protected Evrinix2 app;
    private Button clearTagsButton;
    private Button scanButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tag, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The application is looked up only once per fragment instance and reused when the view is
        // recreated.
        if (app == null) {
            app = (Evrinix2) (requireActivity().getApplication());
        }
        // Set the adapter
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        // Tags are read once here; later changes reach the list only through the clear button or
        // onActivityResult.
        List<TagEntity> tags = app.getDatabase().tagDao().x_getAll();
        tagsAdapter = new TagsRecyclerViewAdapter(tags, app);
        RecyclerView recyclerView = requireView().findViewById(R.id.tags_recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(tagsAdapter);

        clearTagsButton = view.findViewById(R.id.clear_tags_button);
        clearTagsButton.setOnClickListener(v -> {
            // The database is cleared before the adapter's own list, so the button update that
            // follows reads an empty table.
            app.getDatabase().tagDao().deleteAll();
            tagsAdapter.clear();
            updateRemoveAllButton();
        });

        scanButton = view.findViewById(R.id.scan_button);
        scanButton.setOnClickListener(v -> {
            // The button stays disabled until onActivityResult sees request code 1, which stops a
            // second scan from being launched.
            scanButton.setEnabled(false);
            startActivityForResult( new Intent(getContext(), TagScanActivity.class), 1);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRemoveAllButton();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The button is re-enabled and the list is reloaded whatever the result code, including
        // when the scan was cancelled.
        if (requestCode == 1) {
            scanButton.setEnabled(true);
            // The scan screen stores new tags; the list shows them.
            tagsAdapter.tags = app.getDatabase().tagDao().x_getAll();
            tagsAdapter.notifyDataSetChanged();
            if (app.getUserPreferences().launchCameraAfterScan()) {
                List<TagEntity> tags = app.getDatabase().tagDao().x_getAll();
                if (tags.size() > 0) {
                    Intent cameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                    requireContext().startActivity(cameraIntent);
                }
            }
        }
    }

    private void updateRemoveAllButton() {
        // This cast means the fragment must be hosted inside a HomeFragment. When the table is
        // empty, the clear button is disabled and dimmed to half alpha.
        HomeFragment home =  (HomeFragment) getParentFragment();
        home.updateTabs();
        List<TagEntity> tags = AppDatabase.getDb().tagDao().x_getAll();
        if (tags.size() == 0) {
            clearTagsButton.setEnabled(false);
            clearTagsButton.setAlpha(0.5f);
        }
        else {
            clearTagsButton.setEnabled(true);
            clearTagsButton.setAlpha(1.0f);
        }
    }



}
