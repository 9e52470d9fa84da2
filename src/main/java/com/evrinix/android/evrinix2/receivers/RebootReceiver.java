/*
 * Calls WorkerUtils.startAllWorkersAndServices with the receiving context for every broadcast,
 * ignoring the intent's action and extras.
 */
package com.evrinix.android.evrinix2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrinix.android.evrinix2.utils.WorkerUtils;

public class RebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WorkerUtils.startAllWorkersAndServices(context);
    }

}
