/*
 * Builds notifications and posts them on one shared channel, creating that channel first on API 26
 * and up. buildNotification wraps the given intent, or a ShellActivity intent when none is given,
 * in a back-stack PendingIntent. The show helpers post the result under one of the fixed ids, and
 * hideNotification cancels by the same id. The progress notification is built on its own path,
 * with an indeterminate bar and a large icon made from the small icon's drawable by getBitmap.
 */
package com.evrinix.android.evrinix2.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.ui.ShellActivity;

public class Notifications {

    private static final String TAG = "Notifications";

    /**
     * These ids are the keys for notify and cancel, so they must stay distinct. Posting again with
     * the same id replaces the notification already shown.
     */
    public static final int MONITOR_NOTIFICATION_ID = 1;
    public static final int POWERSAVE_NOTIFICATION_ID = 2;
    public static final int BATTERY_OPTIMIZATION_NOTIFICATION_ID = 3;
    public static final int UPLOADING_NOTIFICATION_ID = 4;
    public static final int FREE_SPACE_NOTIFICATION_ID = 5;
    public static final int FOUND_MEDIA_NOTIFICATION_ID = 6;
    public static final int RESIZE_MEDIA_NOTIFICATION_ID = 7;


    /**
     * Every builder here uses this id, and both build paths call createNotificationChannel first
     * so the channel exists before anything is posted to it.
     */
    public static final String CHANNEL_ID = "Evrinix";


    private static void showNotification(Context context, int id, Notification notification) {
        NotificationManagerCompat.from(context).notify(id, notification);
    }


    public static Notification buildNotification(Context context, String title, String contentText,
                                                 int smallIcon, int largeIcon, Intent intent, boolean ongoing, boolean silent) {
        // This runs on every build. It only creates the channel when the lookup finds none, so
        // repeated calls do nothing further.
        createNotificationChannel(context);

        if (null == intent) {
            intent = new Intent(context, ShellActivity.class);
        }

        // The intent goes on top of its parent stack, so Back from the opened screen leads to its
        // declared parents.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);
        // Request code 0 is reused for every notification. With FLAG_UPDATE_CURRENT, a later build
        // with an equal intent therefore overwrites the extras of the earlier PendingIntent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setContentIntent(resultPendingIntent);
        if (silent) {
            builder.setNotificationSilent();
        }
        if (ongoing) {
            builder.setOngoing(true);
        }
        return builder.build();
    }

    public static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // If the notification service is unavailable, channel setup is skipped without any error.
        if (notificationManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
            // An existing channel is left untouched, so edits to the name, importance or
            // visibility below never reach devices where the channel was already created.
            if (channel == null) {
                CharSequence name = "Evrinix Notification";
                String description = "Notifies the current state of the Evrinix monitoring service";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel(CHANNEL_ID, name, importance);
                channel.setDescription(description);
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }


    /**
     * It is ongoing and silent, so the user cannot swipe it away and it makes no sound. sinceText
     * is shown after "since ".
     */
    public static Notification buildMonitoringNotification(Context context, String sinceText) {
        return buildNotification(context,
                "Evrinix will upload all photos and videos",
                "since " + sinceText,
                R.drawable.logo_f_square, R.drawable.logo_no_tag_square_transparent, null, true, true);
    }


    /**
     * The large icon comes from getBitmap on the small icon, which throws IllegalArgumentException
     * for a drawable that is neither a bitmap nor a vector.
     */
    public static Notification buildProgressNotification(Context context, String title, int smallIcon) {
        Log.d(TAG, "buildProgressNotification");
        createNotificationChannel(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setChannelId(CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(smallIcon)
                .setLargeIcon(getBitmap(context, smallIcon))
                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                .setProgress(100, 35, true)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setGroup("UPLOAD_NOTIFICATIONS")
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .setGroupSummary(true)
                .setNotificationSilent();
        return builder.build();
    }


    public static void showPowerSavingWarning(Context context) {
        Log.d(TAG, "showPowerSavingWarning");
        Notification notification = buildNotification(context,
                "Monitoring blocked by Power Saving Mode",
                "Photos and videos won't upload while battery saver mode is enabled.",
                R.drawable.logo_f_square_warning, R.drawable.notification_cloud_off, null, false, false);
        showNotification(context, POWERSAVE_NOTIFICATION_ID, notification);
    }


    public static void showBatteryOptimizationWarning(Context context) {
        // Tapping opens the system battery-optimization settings, and the intent still passes
        // through buildNotification's task stack.
        Intent actionIntent = new Intent();
        actionIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        Notification notification = buildNotification(context,
                "Battery Optimization Interferes with Photo uploads",
                "Touch here to turn it off for Evrinix",
                R.drawable.logo_f_square_warning, R.drawable.notification_cloud_off, actionIntent, false, false);
        showNotification(context, BATTERY_OPTIMIZATION_NOTIFICATION_ID, notification);
    }


    public static void hideNotification(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }


    /**
     * Draws the vector at its intrinsic size into an ARGB_8888 bitmap, with bounds set to fill the
     * whole canvas. createBitmap throws if the intrinsic width or height is not positive.
     */
    private static Bitmap getBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }


    /* Turns a bitmap or vector drawable resource into a bitmap. */
    private static Bitmap getBitmap(Context context, int id) {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        // A bitmap resource is decoded again from its id rather than taken from the drawable that
        // was just loaded.
        if (drawable instanceof BitmapDrawable) {
            return BitmapFactory.decodeResource(context.getResources(), id);
        } else if (drawable instanceof VectorDrawable) {
            return getBitmap((VectorDrawable) drawable);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

}
