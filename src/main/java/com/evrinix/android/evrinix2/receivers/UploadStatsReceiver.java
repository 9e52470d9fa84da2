/*
 * Forwards local upload statistic broadcasts to the screen that created it. registerAllReceivers
 * subscribes this one instance to four actions on the LocalBroadcastManager. onReceive casts the
 * stored context to UploadStatDisplay and calls the matching update method. Unregistering without
 * an earlier register is caught and reported rather than thrown.
 */
package com.evrinix.android.evrinix2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrinix.android.evrinix2.intents.UploadStatsIntent;
import com.evrinix.android.evrinix2.utils.Crash;
import com.evrinix.android.evrinix2.utils.UploadStatDisplay;

public class UploadStatsReceiver extends BroadcastReceiver {
    public static final String TAG = "UploadStatsReceiver";

    /**
     * Kept apart from the onReceive parameter because it must implement UploadStatDisplay; nothing
     * checks this when the receiver is built, so a mismatch only fails with ClassCastException on
     * the first broadcast.
     */
    private final Context context;
    private final LocalBroadcastManager lbm;

    public UploadStatsReceiver(Context context) {
        this.context = context;
        lbm = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        switch (action) {
            case UploadStatsIntent.WAITING_STATS_UPDATED:
            // The waiting and the uploading actions both refresh through updateWaiting.
            case UploadStatsIntent.UPLOADING_STATS_UPDATED:
                ((UploadStatDisplay) this.context).updateWaiting();
                break;
            case UploadStatsIntent.UPLOADED_STATS_UPDATED:
                ((UploadStatDisplay) this.context).updateUploaded();
                break;
            case UploadStatsIntent.UPLOAD_PROGRESS_UPDATED:
                ((UploadStatDisplay) this.context).updateUploadProgress(intent.getExtras().getString("id"), intent.getExtras().getInt("progress"));
                break;
        }
    }

    public void registerAllReceivers() {
        lbm.registerReceiver(this, new IntentFilter(UploadStatsIntent.WAITING_STATS_UPDATED));
        lbm.registerReceiver(this, new IntentFilter(UploadStatsIntent.UPLOADING_STATS_UPDATED));
        lbm.registerReceiver(this, new IntentFilter(UploadStatsIntent.UPLOADED_STATS_UPDATED));
        lbm.registerReceiver(this, new IntentFilter(UploadStatsIntent.UPLOAD_PROGRESS_UPDATED));
    }

    public void unregisterAllReceivers() {
        try {
            // One call removes this receiver from all four filters added in registerAllReceivers.
            lbm.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Tried to unregister receiver but it looks like it wasn't registered");
            Crash.report(e);
        }
    }
}
