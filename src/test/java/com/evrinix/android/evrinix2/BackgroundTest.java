/*
 * Robolectric tests of the background side of the app, each on AppTestBase's fresh app and stub
 * server. They cover the media monitoring service and its notifications, the boot receiver, the
 * connectivity broadcast, sign-out on an unauthorized sync, tag expiry and the waiting and
 * uploading counts. Work runs synchronously, so states read right after a trigger are final.
 */
package com.evrinix.android.evrinix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evrinix.android.evrinix2.db.entities.MediaEntity;
import com.evrinix.android.evrinix2.db.entities.TagEntity;
import com.evrinix.android.evrinix2.models.MediaInterface.StatusType;
import com.evrinix.android.evrinix2.receivers.RebootReceiver;
import com.evrinix.android.evrinix2.services.MonitorMediaService;
import com.evrinix.android.evrinix2.ui.SetupActivity;
import com.evrinix.android.evrinix2.ui.ShellActivity;
import com.evrinix.android.evrinix2.utils.FileUtils;
import com.evrinix.android.evrinix2.utils.UploadStats;
import com.evrinix.android.evrinix2.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BackgroundTest extends AppTestBase {

    /**
     * Empty when no work of that unique name was ever enqueued.
     */
    private List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    @Test
    public void monitoringServiceRunsInTheForegroundAndWatchesTheMediaStore() throws Exception {
        setUpDevice("Work");
        // The monitorSince extra is shown verbatim in the notification text.
        ServiceController<MonitorMediaService> controller = Robolectric.buildService(MonitorMediaService.class,
                new Intent(app, MonitorMediaService.class).putExtra("monitorSince", "Dec 17, 8:00 AM")).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Evrinix will upload all photos and videos", shadowOf(notification).getContentTitle().toString());
        assertEquals("since Dec 17, 8:00 AM", shadowOf(notification).getContentText().toString());
        // the system restarts the killed service without an intent
        controller.get().onStartCommand(null, 0, 2);
        // Without an intent, the service falls back to the default monitoring start, formatted
        // with the same pattern.
        assertEquals("since " + new SimpleDateFormat("MMM d, h:mm a").format(new Date(app.getInternalPreferences().monitorDefaultMediaSince())),
                shadowOf(shadowOf(controller.get()).getLastForegroundNotification()).getContentText().toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // battery optimisation is on for the app, so the Work role is warned
        assertNotNull(shadowOf(notifications).getNotification(3));

        // the camera app saves a photo; the MediaStore tells its observers
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/");
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_5.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATE_TAKEN, 1765000000000L);
        // The DATA column of the inserted row gives a path for the photo, and a real 640 by 480
        // JPEG is written there.
        Uri photo = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File original;
        try (Cursor cursor = app.getContentResolver().query(photo, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            original = new File(cursor.getString(0));
        }
        TestMedia.jpeg(original, 640, 480);
        // monitoring began after the photo was added, so only the observer's URI brings it in
        Thread.sleep(1100);
        app.getInternalPreferences().setMonitorDefaultMediaSince(System.currentTimeMillis());
        // Nothing is queued until the change notification arrives.
        assertTrue(work("FoundMediaWorker").isEmpty());
        app.getContentResolver().notifyChange(photo, null);
        // The observer enqueues the found worker on the notification, and the synchronous executor
        // has finished the worker by the time its state is read.
        assertEquals(WorkInfo.State.SUCCEEDED, work("FoundMediaWorker").get(0).getState());
        // The original file is expected to be gone after the run.
        assertFalse(original.exists());
        MediaEntity row = app.getDatabase().mediaDao().x_findByMediaStoreUri(photo.toString());
        // The app path is DATE_TAKEN, two dashes and the file name, for example
        // 1765000000000--IMG_5.jpg when the DATA path ends in IMG_5.jpg.
        assertEquals("1765000000000--" + original.getName(), row.getAppPath());
        // The status must be at least TAGGED, since later workers may already have moved it on;
        // the status title serves as the failure message.
        assertTrue(row.getStatus().getTitle(), row.getStatusCode() >= StatusType.TAGGED.getStatusCode());

        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        // idleFor advances the looper clock by 200 ms, so tasks that the broadcast posts with a
        // short delay also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Notification 2 reports the block while power saving is on and is gone once power saving
        // is off.
        assertEquals("Monitoring blocked by Power Saving Mode",
                shadowOf(shadowOf(notifications).getNotification(2)).getContentTitle().toString());
        shadowOf(power).setIsPowerSaveMode(false);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(shadowOf(notifications).getNotification(2));

        controller.destroy();
        // Destroying the service also removes the battery optimisation warning.
        assertNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void rebootStartsTheWorkersAndTheServiceForTheWorkRole() throws Exception {
        setUpDevice("Work");
        // The receiver is called directly rather than through a broadcast.
        new RebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot is expected to start the monitoring service and to enqueue all four workers.
        assertEquals(MonitorMediaService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(work("FoundMediaWorker").isEmpty());
        assertFalse(work("ResizeMediaWorker").isEmpty());
        assertFalse(work("UploadMediaWorker").isEmpty());
        assertFalse(work("ManageFreeSpaceWorker").isEmpty());
    }

    @Test
    public void connectivityChangeStartsTheUploadWorker() throws Exception {
        setUpDevice("Personal");
        Robolectric.buildActivity(ShellActivity.class).setup();
        // Setting up the shell screen alone enqueues no upload.
        assertTrue(work("UploadMediaWorker").isEmpty());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkInfo.State.SUCCEEDED, work("UploadMediaWorker").get(0).getState());
    }

    @Test
    public void unauthorizedAnswerDuringABackgroundSyncSignsOutAndOpensSetup() throws Exception {
        setUpDevice("Personal");
        // The stub server forgets every session, so the next authenticated request gets an
        // unauthorized answer.
        server.signOutAll();
        app.getLocationSettings().syncAllLocations(true);
        assertFalse(app.getApiManager().isLoggedIn());
        // The sign-out also clears the chosen location and the stored locations, and opens
        // SetupActivity.
        assertEquals(0, app.getUserPreferences().getLocationId());
        assertTrue(app.getDatabase().locationDao().x_getAll().isEmpty());
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
    }

    @Test
    public void tagsExpireOnlyAfterTheSetTimeSinceTheLastCapture() throws Exception {
        setUpDevice("Personal");
        // Stored as a string, the way the preference screens store it: 300 seconds.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_tag_expiration", "300").apply();
        TagEntity tag = new TagEntity();
        tag.setId(1);
        tag.setName("Pallet 1");
        app.getDatabase().tagDao().insertAll(Collections.singletonList(tag));

        // No capture has been recorded yet, so the tag is kept.
        Util.expireTags(app);
        assertEquals(1, app.getDatabase().tagDao().x_getAll().size());
        app.getInternalPreferences().updateLastMediaCaptured();
        Util.expireTags(app);
        // A capture made just now is within the 300 seconds, so the tag is still kept.
        assertEquals(1, app.getDatabase().tagDao().x_getAll().size());
        // Writes the internal preferences file directly to move the last capture 301 seconds back,
        // past the 300-second limit. commit makes the write synchronous before expireTags reads
        // it.
        app.getSharedPreferences("com.evrinix.android.evrinix2.release_internal", Context.MODE_PRIVATE).edit()
                .putLong("last_media_captured_at", System.currentTimeMillis() - 301000).commit();
        Util.expireTags(app);
        assertTrue(app.getDatabase().tagDao().x_getAll().isEmpty());
        // Expiring the tags also resets the last capture time to 0.
        assertEquals(0, app.getInternalPreferences().getLastMediaCaptured());
    }

    @Test
    public void waitingAndUploadingCountsFollowTheFiles() throws Exception {
        UploadStats stats = new UploadStats(app);
        File photo = new File(app.getUtil().getTaggedFolder(), "IMG_1.jpg");
        File video = new File(app.getUtil().getProcessedFolder(), "VID_1.mp4");
        assertTrue(photo.createNewFile() && video.createNewFile());
        assertTrue(new File(app.getUtil().getFoundFolder(), "notes.txt").createNewFile());
        // Files in tagged and processed both count as waiting. notes.txt is not a photo or video
        // and is ignored, which gives 2.
        assertEquals(2, stats.getWaiting());
        assertEquals(0, stats.getUploading());
        // Moving the photo to uploading shifts one file from the waiting count to the uploading
        // count.
        FileUtils.move(photo, app.getUtil().getUploadingFolder() + File.separator + photo.getName());
        assertEquals(1, stats.getWaiting());
        assertEquals(1, stats.getUploading());
    }
}
