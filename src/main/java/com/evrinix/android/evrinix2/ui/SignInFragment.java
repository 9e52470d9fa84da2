/*
 * A sign-in screen that checks the entered email and password locally, runs the network sign-in on
 * a worker thread, and posts the outcome back to the main thread through the Handler created in
 * onViewCreated. While a request runs, the sign-in button and sign-up link are disabled; the
 * posted callback re-enables them and then routes to success or failure. A sign-in that leaves the
 * local location table empty is reported as a failure. Other failures are classed as no-connection
 * or bad credentials by checking the active network. The worker thread writes failureCode and
 * mSignInSuccess, and the posted callback reads them.
 */
package com.evrinix.android.evrinix2.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.TransitionInflater;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.api.ApiManager;
import com.evrinix.android.evrinix2.utils.Crash;
import com.google.android.material.snackbar.Snackbar;

import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInFragment extends Fragment {

    /**
     * Request code used when opening system settings from the no-connection Snackbar; this
     * fragment handles no result for it.
     */
    private static final int REQUEST_SETUP = 0;
    private boolean mSignInSuccess = false;
    private EditText mEmailText;
    private EditText mPasswordText;
    private Button mSignInButton;
    private TextView mSignupLink;
    private ConstraintLayout mConstraintLayout;
    private ProgressBar mSignInProgress;
    private Button mForgotPassword;
    private Evrinix2 app;
    private Handler handler;
    /**
     * Set by postSignInToAPI on the worker thread and read by the main-thread callback; it holds
     * one of the three codes below, which are the only cases onSignInFailed handles.
     */
    private int failureCode = FAILURE_NO_INTERNET;
    private static final int FAILURE_NO_INTERNET = 0;
    private static final int FAILURE_INVALID_CREDENTIALS = 1;
    private static final int FAILURE_NO_LOCATIONS = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransitionInflater inflater = TransitionInflater.from(requireContext());
        setEnterTransition(inflater.inflateTransition(R.transition.slide_right));
        setExitTransition(inflater.inflateTransition(R.transition.fade));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        // Binding the layout views into variables
        mEmailText = view.findViewById(R.id.input_email);
        mPasswordText = view.findViewById(R.id.input_password);
        mSignInButton = view.findViewById(R.id.btn_sign_in);
        mSignupLink = view.findViewById(R.id.link_signup);
        mConstraintLayout = view.findViewById(R.id.sign_in_layout);
        mSignInProgress = view.findViewById(R.id.upload_progress);
        mForgotPassword = view.findViewById(R.id.forgot_password);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // new Handler() binds to the looper of the calling thread, which is the main thread here,
        // so runnables posted from the sign-in worker touch views safely; processSignIn needs this
        // field set first.
        handler = new Handler();

        app = (Evrinix2) (requireActivity().getApplication());
        app.setCrashlyticsUser();


        // listen for the return-key when entering the password - leave the keyboard
        mPasswordText.setOnKeyListener((v, keyCode, event) -> {
            // On the "enter" key hide the keyboard and move focus to the layout
            if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
                View signInLayout = requireActivity().findViewById(R.id.sign_in_layout);
                signInLayout.requestFocus();
                return true;
            }
            return false;
        });

        // The keyboard's Done action starts the same sign-in path as the button.
        mPasswordText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
              processSignIn();
              return true;
            }
            return false;
        });

        // Alpha hides the spinner instead of visibility, so it keeps its place in the layout;
        // processSignIn raises it to 1 while a request runs.
        mSignInProgress.setAlpha(0.0f);
        mSignInProgress.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.evrinix_orange), PorterDuff.Mode.MULTIPLY);

        mSignInButton.setOnClickListener(v -> processSignIn());

        mSignupLink.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/sign-up"));
            startActivity(intent);
        });

        mForgotPassword.setOnClickListener(v -> {
            String url = String.format("%s://%s/users/password/new", "https","app.example");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        });
    }

    //Uses the current user or signs in with the entered credentials; on failure sets failureCode
    private boolean postSignInToAPI() {

        ApiManager mgr = new ApiManager(requireContext());
        JSONObject result = mgr.getUsers().current();
        if (result == null) {
            // The email is trimmed but the password is sent exactly as typed, matching what
            // validate checked.
            result = mgr.getUsers().signIn(mEmailText.getText().toString().trim(), mPasswordText.getText().toString());
        }
        if (result != null) {
            // get the user data from the result object
            try {
                // If "data" is missing or not an object, the exception is only reported, and the
                // method still syncs and returns true.
                app.getLocationSettings().setUserFromJSONObject((JSONObject) result.get("data"));
            } catch (JSONException e) {
                Crash.report(e);
            }
            app.getLocationSettings().syncAllLocations(true);
            return true;
        }

        // A null result is blamed on credentials only when a network is connected or connecting;
        // with no active network, or no ConnectivityManager, the code stays FAILURE_NO_INTERNET.
        failureCode = FAILURE_NO_INTERNET;
        ConnectivityManager connectivityManager = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
                failureCode = FAILURE_INVALID_CREDENTIALS;
        }
        return false;
    }

    private void processSignIn() {

        InputMethodManager im = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before validation, so it also closes when validation fails.
        im.hideSoftInputFromWindow(mPasswordText.getApplicationWindowToken(),0);

        if (!validate()) {
            return;
        }

        // Disabling the button stops repeated taps from starting a second worker thread until the
        // posted callback re-enables it; the forgot-password button stays active.
        mSignInButton.setEnabled(false);
        mSignInButton.setAlpha(0.5f);
        mSignupLink.setEnabled(false);
        mSignInProgress.setAlpha(1.0f);

        // Reset on each attempt so an earlier success cannot carry over into this result.
        mSignInSuccess = false;
        // The network call cannot run on the main thread, and this thread is not tied to the
        // fragment's lifecycle, which is why the posted callback checks isAdded.
        Thread thread = new Thread(() -> {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                httpClient.getConnectionManager().closeIdleConnections(15, TimeUnit.SECONDS);
                if (postSignInToAPI()) {
                    mSignInSuccess= true;
                }
                handler.post(() -> {
                    // The screen may have been left or rotated while the request ran.
                    if (!isAdded()) {
                        return;
                    }
                    mSignInButton.setEnabled(true);
                    mSignInButton.setAlpha(1.0f);
                    mSignupLink.setEnabled(true);
                    mSignInProgress.setAlpha(0.0f);

                    if (mSignInSuccess) {
                        // A sign-in with no stored locations is treated as a failure, so
                        // onSignInFailed also clears the credentials.
                        if (app.getDatabase().locationDao().x_getAll().size() == 0) {
                            onSignInFailed(FAILURE_NO_LOCATIONS);
                        } else {
                            onSignInSuccess();
                        }
                    }
                    else {
                        onSignInFailed(failureCode);
                    }
                });
            } catch (Exception e) {
                // Any exception thrown while the request runs is sent to the crash reporter.
                Crash.report(e);
            }
        });
        thread.start();

    }

    private void onSignInSuccess() {
        // Called again now that a user is signed in; onViewCreated made the first call.
        app.setCrashlyticsUser();

        // addToBackStack(null) lets Back return to this sign-in screen.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new LocationAndCameraFragment())
                .addToBackStack( null ).commit();
    }

    private void onSignInFailed(int code) {
        // Every failure path first resets stored credentials, including the short-password case
        // raised from validate.
        ApiManager mgr = new ApiManager(requireContext());
        mgr.getCredentials().resetCredentials();

        if (code == FAILURE_NO_INTERNET) {
            Snackbar snackbar = Snackbar.make(mConstraintLayout, "No internet connection", Snackbar.LENGTH_LONG);
            snackbar.setAction("Open Settings", new NoConnectionListener());
            snackbar.setActionTextColor(getResources().getColor(R.color.evrinix_orange));
            snackbar.show();
        }
        else if (code == FAILURE_INVALID_CREDENTIALS){
            Snackbar snackbar = Snackbar.make(mConstraintLayout, "Incorrect credentials", Snackbar.LENGTH_LONG);
            snackbar.setAction("clear password", new PasswordClearListener());
            snackbar.setActionTextColor(getResources().getColor(R.color.evrinix_orange));
            snackbar.show();
        }
        else if (code == FAILURE_NO_LOCATIONS) {
            // The OK button needs no action because the dialog dismisses itself when a button is
            // pressed.
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                // Nothing
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
            builder.setMessage("You don't have access to any locations. Please contact your organization administrator.")
                    .setPositiveButton("OK", dialogClickListener)
                    .show();

        }
    }

    private boolean validate() {
        boolean valid = true;

        String email = mEmailText.getText().toString().trim();
        String password = mPasswordText.getText().toString();

        Drawable errorIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.error, null);
        // setError with a drawable needs explicit bounds; here that is an 80 by 80 pixel square.
        errorIcon.setBounds(0, 0, 80, 80);

        // When both fields are empty, both errors are shown and the method returns early, without
        // the Snackbar or credential reset that the password check below triggers.
        if (email.isEmpty() && password.isEmpty()) {
            mEmailText.setError("Enter a valid email address", errorIcon);
            mPasswordText.setError("Enter your password", errorIcon);
            return false;
        }
        // The email must be non-empty and match Android's built-in email pattern; otherwise the
        // field shows an error and validation fails.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailText.setError("Enter a valid email address", errorIcon);
            valid = false;
        } else {
            mEmailText.setError(null);
        }

        // Any password shorter than 6 characters fails; for example, "abcde" (5) fails and
        // "abcdef" (6) passes. Failing also shows the incorrect-credentials Snackbar through
        // onSignInFailed. Both fields are checked, so both errors can appear together.
        if (password.isEmpty() || password.length() < 6) {
            onSignInFailed(FAILURE_INVALID_CREDENTIALS);
            mPasswordText.setError("Enter your password", errorIcon);
            valid = false;
        } else {
            mPasswordText.setError(null);
        }

        return valid;
    }

    /**
     * Snackbar action that opens the device's main settings screen.
     */
    private class NoConnectionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent viewIntent = new Intent(Settings.ACTION_SETTINGS);
            startActivityForResult(viewIntent, REQUEST_SETUP);
        }
    }

    /**
     * Snackbar action that empties the password field, focuses it and shows the keyboard. The
     * always-visible soft input mode stays set on the activity window after this.
     */
    private class PasswordClearListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mPasswordText.setText("");
            if (mPasswordText.requestFocus()) {
                requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mPasswordText, InputMethodManager.SHOW_IMPLICIT);
            }
        }

    }


}
