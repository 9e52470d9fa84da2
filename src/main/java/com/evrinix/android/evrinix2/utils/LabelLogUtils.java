/*
 * Records a timestamped snapshot of the labels active for the user's current location, as
 * comma-joined id and name strings, then deletes snapshots older than one week. Both database
 * calls run on the caller's thread.
 */
package com.evrinix.android.evrinix2.utils;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.db.entities.LabelEntity;
import com.evrinix.android.evrinix2.db.entities.LabelLogEntity;

import java.util.ArrayList;
import java.util.Date;

public class LabelLogUtils {
    private static final String TAG = "LabelLogUtils";

    public static void log(Evrinix2 app) {
        // The two lists are filled together, so the nth id and the nth name belong to the same
        // label. With no active labels, both stored strings are empty.
        ArrayList<String> ids = new ArrayList<>(), names = new ArrayList<>();
        for (LabelEntity label : app.getDatabase().labelDao().x_getActiveByLocationId(app.getUserPreferences().getLocationId())) {
            ids.add(String.valueOf(label.getId()));
            names.add(label.getName());
        }
        LabelLogEntity newLabelLog = new LabelLogEntity();
        newLabelLog.setTimestamp(new Date().getTime());
        newLabelLog.setIds(TextUtils.join(",", ids));
        newLabelLog.setNames(TextUtils.join(",", names));
        app.getDatabase().labelLogDao().insert(newLabelLog);
        Log.d(TAG, ": " + names);

        // drop log entries older than 7 days
        app.getDatabase().labelLogDao().x_deleteOlder(new Date().getTime() - DateUtils.WEEK_IN_MILLIS);
    }
}
