/*
 * Offers two role buttons. Each stores Personal or Work as the device role in user preferences,
 * updates the Crashlytics user, and opens ShellActivity. The fragment slides in from the right and
 * fades on exit.
 */
package com.evrinix.android.evrinix2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.transition.TransitionInflater;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;

public class DeviceRoleFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Transitions are set in onCreate so they are in place before the fragment's views appear.
        super.onCreate(savedInstanceState);

        TransitionInflater inflater = TransitionInflater.from(requireContext());
        setEnterTransition(inflater.inflateTransition(R.transition.slide_right));
        setExitTransition(inflater.inflateTransition(R.transition.fade));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_role, container, false);

        Button btnPersonal = view.findViewById(R.id.btn_personal);
        Button btnWork = view.findViewById(R.id.btn_work);
        btnPersonal.setOnClickListener(v -> startShellActivity("Personal"));
        btnWork.setOnClickListener(v -> startShellActivity("Work"));

        return view;
    }

    private void startShellActivity(String role) {
        Evrinix2 app = (Evrinix2) getActivity().getApplication();
        // The role is stored before setCrashlyticsUser is called and before the shell starts.
        app.getUserPreferences().setDeviceRole(role);
        app.setCrashlyticsUser();
        Intent shellIntent = new Intent(requireActivity().getBaseContext(), ShellActivity.class);
        // CLEAR_TOP finishes any activities above an existing ShellActivity in its task instead of
        // stacking another copy.
        shellIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(shellIntent);
    }
}
