/*
 * Relays connectivity broadcasts to the ShellActivity given at construction and, when the
 * application reports a network connection, starts the media upload worker at once.
 */
package com.evrinix.android.evrinix2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.ui.ShellActivity;
import com.evrinix.android.evrinix2.utils.WorkerUtils;

public class ConnectivityChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectivityChangedReceiver";
    private final ShellActivity shellActivity;

    public ConnectivityChangedReceiver(ShellActivity shellActivity) {
        this.shellActivity = shellActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Assumes the application class is Evrinix2, otherwise this throws ClassCastException.
        Evrinix2 evrinix2 = (Evrinix2) context.getApplicationContext();
        // The activity hears every broadcast, connected or not; the upload only starts once
        // isNetworkConnected returns true.
        shellActivity.onConnectivityChanged();
        if (evrinix2.isNetworkConnected()) {
            WorkerUtils.startUploadMediaWorkerNow(context.getApplicationContext());
        }
    }
}
