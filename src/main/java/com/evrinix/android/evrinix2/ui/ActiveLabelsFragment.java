/*
 * Shows the active labels for the user's current location in a list, with a button that opens
 * AddLabelsActivity. The list is queried from the database again on every onResume, so labels
 * added in that activity appear when the user comes back. The app reference is set in
 * onViewCreated, which runs before onResume, and onResume depends on it.
 */
package com.evrinix.android.evrinix2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.db.entities.LabelEntity;

import java.util.List;

public class ActiveLabelsFragment extends Fragment {

    public static final String TAG = "ActiveLabelsFragment";

    private ActiveLabelsRecyclerViewAdapter labelsAdapter;
    private Evrinix2 app;

    public ActiveLabelsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_active_labels, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onResume reads app, so it must be assigned before the fragment resumes.
        app = (Evrinix2) requireActivity().getApplication();
        Button btnLabels = view.findViewById(R.id.btn_labels);
        btnLabels.setOnClickListener(v -> startActivity(new Intent(getContext(), AddLabelsActivity.class)));
    }

    @Override
    public void onResume() {
        super.onResume();
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());

        // The query runs directly inside onResume rather than through an observer, so the list is
        // a snapshot taken at each resume.
        List<LabelEntity> labels = app.getDatabase().labelDao().x_getActiveByLocationId(app.getUserPreferences().getLocationId());

        // A new adapter is built on every resume instead of updating the old one in place, which
        // replaces the whole list.
        labelsAdapter = new ActiveLabelsRecyclerViewAdapter(labels, app);
        RecyclerView recyclerView = requireView().findViewById(R.id.labels_recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(labelsAdapter);
    }
}
