/*
 * Exercises the main shell: importing picked files, taking a photo that ends up uploaded to the
 * server's bucket, cancelling a capture, opening settings, and the History screen's two tabs with
 * their rows. pick and media write real files to disk before the UI reads them; pick also plays
 * the file chooser by delivering an activity result. list finds the History tab by number and
 * waits until its rows are laid out, since the folders are read and progress is reported
 * asynchronously. The camera test recreates the activity between launch and result to show the
 * capture still lands.
 */
package com.evrinix.android.evrinix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evrinix.android.evrinix2.ui.HistoryFragment;
import com.evrinix.android.evrinix2.ui.MediaListFragment;
import com.evrinix.android.evrinix2.ui.SettingsActivity;
import com.evrinix.android.evrinix2.ui.ShellActivity;
import com.evrinix.android.evrinix2.utils.FileUtils;
import com.evrinix.android.evrinix2.utils.UploadStats;
import com.evrinix.android.evrinix2.utils.aws.S3Transfer;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ShellTest extends AppTestBase {

    /**
     * Sets up the device and idles the main looper so the shell's startup work has run before a
     * test touches the menu.
     */
    private ShellActivity openShell() throws Exception {
        setUpDevice("Personal");
        ShellActivity shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shell;
    }

    /** Picks a new file, handed as a content address, or as a plain file address if plain. */
    private Uri pick(ShellActivity shell, String name, boolean plain) throws Exception {
        // The source file sits in a Download subfolder of the app's external files folder; the
        // assert passes whether mkdirs creates it or it already exists.
        File picked = new File(app.getExternalFilesDir(null), "Download/" + name);
        assertTrue(picked.getParentFile().mkdirs() || picked.getParentFile().isDirectory());
        // A .jpg name gets a real 64 by 48 JPEG; any other name gets plain text, which the shell
        // must refuse.
        if (name.endsWith(".jpg")) {
            TestMedia.jpeg(picked, 64, 48);
        } else {
            try (FileWriter out = new FileWriter(picked)) {
                out.write("not a photo");
            }
        }
        // The import menu item starts a GET_CONTENT request; that recorded intent is then used to
        // hand back the result.
        shadowOf(shell).clickMenuItem(R.id.action_import);
        Intent chooser = shadowOf(shell).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // The content address goes through the app's FileProvider authority; the plain one is a
        // file address.
        Uri uri = plain ? Uri.fromFile(picked) : FileProvider.getUriForFile(app, "com.evrinix.android.evrinix2.fileprovider", picked);
        // The result is delivered as if the user picked the file, and flushDiskIO lets the import
        // finish writing before the caller looks at the folders.
        shadowOf(shell).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        flushDiskIO();
        return uri;
    }

    @Test
    public void importedPhotoEntersThePipelineAndOtherFilesAreRefused() throws Exception {
        ShellActivity shell = openShell();
        pick(shell, "harbor.jpg", false);
        // the resolver knows no name for a plain file address
        pick(shell, "yard.jpg", true);
        List<File> waiting = FileUtils.walk(new File(app.getUtil().getWaitingFolder()), FileUtils.photoOrVideoFilter);
        File imported = null;
        boolean plainImported = false;
        for (File file : waiting) {
            // A photo imported from a content address keeps its name after a number and "--", e.g.
            // "1234--harbor.jpg", while the plain address only has to end in "-yard.jpg"; both
            // must be found.
            if (file.getName().matches("\\d+--harbor\\.jpg")) {
                imported = file;
            }
            plainImported |= file.getName().endsWith("-yard.jpg");
        }
        assertTrue(waiting.toString(), plainImported);
        assertNotNull(waiting.toString(), imported);
        // The metadata of an imported photo is marked "imported" and carries location 10.
        JSONObject metadata = app.getMetadata().getJSONMetadata(imported);
        assertEquals("imported", metadata.getString("acquired"));
        assertEquals("10", metadata.getString("location_id"));

        // A text file is refused with a toast and added to nothing.
        pick(shell, "notes.txt", false);
        assertEquals("This file type is not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoTakenInTheAppIsUploadedAndACancelledCaptureAddsNothing() throws Exception {
        setUpDevice("Personal");
        org.robolectric.android.controller.ActivityController<ShellActivity> controller =
                Robolectric.buildActivity(ShellActivity.class).setup();
        // Taking a photo starts IMAGE_CAPTURE with an output address through FileProvider, named
        // after a file in the capture folder; the test then writes a 640 by 480 JPEG there as the
        // camera app would.
        shadowOf(controller.get()).clickMenuItem(R.id.action_take_photo);
        Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File taken = new File(app.getUtil().getCaptureFolder(), output.getLastPathSegment());
        assertEquals(FileProvider.getUriForFile(app, "com.evrinix.android.evrinix2.fileprovider", taken), output);
        TestMedia.jpeg(taken, 640, 480);

        // the system may recreate the activity while the camera app is open
        ShellActivity shell = controller.recreate().get();
        // The result carries no data, so the recreated shell has to find the photo at the output
        // address it chose before.
        shadowOf(shell).receiveResult(capture, Activity.RESULT_OK, new Intent());
        flushDiskIO();
        // Once upload conditions are met, the upload can run in the background.
        meetUploadConstraints();
        File bucket = server.object(S3Transfer.BUCKET, "evrinix2");
        // The stored key holds location 10, camera 101, a number and the file name with its dot
        // turned to an underscore, e.g. "IMG.jpg" becomes "IMG_jpg", followed by "--0.0.jpg".
        String key = ".*--10--101--\\d+--" + taken.getName().replace(".", "_") + "--0\\.0\\.jpg";
        // Exactly one object may match, so the photo is uploaded once.
        waitFor(() -> bucket.isDirectory() && bucket.list((dir, name) -> name.matches(key)).length == 1);

        // Counting the bucket first lets the cancelled video be shown to add nothing.
        int stored = bucket.list().length;
        shadowOf(shell).clickMenuItem(R.id.action_record_video);
        Intent video = shadowOf(shell).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        // A cancelled capture with no data must leave the waiting folder empty and send nothing to
        // the bucket.
        shadowOf(shell).receiveResult(video, Activity.RESULT_CANCELED, null);
        flushDiskIO();
        assertEquals(0, FileUtils.getNumFilesInFolder(new File(app.getUtil().getWaitingFolder())));
        assertEquals(stored, bucket.list().length);
    }

    @Test
    public void settingsItemOpensSettings() throws Exception {
        ShellActivity shell = openShell();
        shadowOf(shell).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(shell).getNextStartedActivity().getComponent().getClassName());
    }

    /** The History screen's list for one tab, once it has read the folders. */
    private RecyclerView list(ShellActivity shell, int tab, int rows) throws Exception {
        // Idles so the History fragment and its tab fragments are attached before they are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        HistoryFragment history = (HistoryFragment) shell.getSupportFragmentManager().findFragmentById(R.id.shell_container);
        for (Fragment fragment : history.getChildFragmentManager().getFragments()) {
            // Every child is cast to MediaListFragment, and the one whose getTab matches is used.
            if (((MediaListFragment) fragment).getTab() == tab) {
                RecyclerView list = fragment.requireView().findViewById(R.id.media_recycler_view);
                // The wait needs both the adapter count and the laid-out children, because
                // getChildAt only returns views that have been laid out.
                waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
                return list;
            }
        }
        // No child fragment had the requested tab.
        throw new AssertionError("no tab " + tab);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Writes a 64 by 48 JPEG, then overwrites its metadata with a fixed creation time, two
     * comma-joined labels and one tag; writeMediaMetadata is reached through reflection with
     * access forced.
     */
    private void media(File file) throws Exception {
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        TestMedia.jpeg(file, 64, 48);
        JSONObject metadata = app.getMetadata().getJSONMetadata(file);
        metadata.put("created_at", "2026-03-05 14:30:00.000 +0000");
        metadata.put("label_names", "Container 42,Dock B");
        metadata.put("tags", "Pallet 7");
        java.lang.reflect.Method write = com.evrinix.android.evrinix2.utils.Metadata.class.getDeclaredMethod("writeMediaMetadata", File.class, JSONObject.class);
        write.setAccessible(true);
        write.invoke(app.getMetadata(), file, metadata);
    }

    @Test
    public void historyListsWaitingAndUploadedMediaWithProgress() throws Exception {
        ShellActivity shell = openShell();
        // A file in the processed folder shows under the awaiting tab.
        File waiting = new File(app.getUtil().getProcessedFolder(), "IMG_W.jpg");
        media(waiting);
        // Uploaded files are grouped in a folder named after today's date as yyyy-MM-dd; the
        // second file carries a "thumb-" prefix.
        File uploadedDay = new File(app.getUtil().getUploadedFolder(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        media(new File(uploadedDay, "IMG_U.jpg"));
        media(new File(uploadedDay, "thumb-IMG_U.jpg"));

        shadowOf(shell).clickMenuItem(R.id.action_history);
        // Three rows on the awaiting tab: the UPLOADING and WAITING headers, then the one waiting
        // file.
        list(shell, HistoryFragment.KEY_TAB_WAITING, 3);
        TabLayout tabs = shell.findViewById(R.id.media_tabs);
        assertEquals("AWAITING UPLOAD", tabs.getTabAt(0).getText().toString());
        assertEquals("UPLOADED", tabs.getTabAt(1).getText().toString());

        RecyclerView awaiting = list(shell, HistoryFragment.KEY_TAB_WAITING, 3);
        assertEquals("UPLOADING", text(awaiting.getChildAt(0), R.id.header));
        assertEquals("WAITING", text(awaiting.getChildAt(1), R.id.header));
        View row = awaiting.getChildAt(2);
        // Labels stored as "Container 42,Dock B" are shown with a space after the comma.
        assertEquals("Container 42, Dock B", text(row, R.id.labels));
        assertEquals("Pallet 7", text(row, R.id.tags));
        // The expected date is parsed with the app's server format and printed as "E MMM dd, yyyy"
        // in the default time zone, the same steps the row's date is expected to follow.
        SimpleDateFormat day = new SimpleDateFormat("E MMM dd, yyyy");
        assertEquals(day.format(com.evrinix.android.evrinix2.utils.Metadata.SERVER_DATE_FORMAT.parse("2026-03-05 14:30:00.000 +0000")),
                text(row, R.id.taken_date));
        // A waiting row offers a retry.
        assertEquals(View.VISIBLE, row.findViewById(R.id.retryUpload).getVisibility());

        // Reporting progress 40 for the file's name makes that row's progress bar appear at 40.
        new UploadStats(app).uploadProgressUpdated("IMG_W.jpg", 40);
        ProgressBar progress = row.findViewById(R.id.download_progress);
        waitFor(() -> progress.getVisibility() == View.VISIBLE);
        assertEquals(40, progress.getProgress());

        // the row is shown again for a file with no labels or tags
        assertTrue(new File(app.getUtil().getMetadataFolder(), "IMG_W.json").delete());
        new UploadStats(app).uploadedUpdated();
        waitFor(() -> text(awaiting.getChildAt(2), R.id.labels).isEmpty() && text(awaiting.getChildAt(2), R.id.tags).isEmpty());

        // The uploaded tab's header ends in the count of its two files, and exactly one of the two
        // rows is marked "Thumbnail".
        RecyclerView uploaded = list(shell, HistoryFragment.KEY_TAB_UPLOADED, 3);
        assertTrue(text(uploaded.getChildAt(0), R.id.header).endsWith("(2)"));
        int thumbnails = 0;
        for (int i = 1; i < 3; i++) {
            if (uploaded.getChildAt(i).findViewById(R.id.upload_quality).getVisibility() == View.VISIBLE) {
                assertEquals("Thumbnail", text(uploaded.getChildAt(i), R.id.upload_quality));
                thumbnails++;
            }
        }
        assertEquals(1, thumbnails);
    }

    @Test
    public void historyRowsOpenDeleteAndRetry() throws Exception {
        ShellActivity shell = openShell();
        File waiting = new File(app.getUtil().getProcessedFolder(), "IMG_W.jpg");
        media(waiting);
        // A viewer activity that accepts image VIEW intents is registered so a tap on the row has
        // something to resolve to.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        shadowOf(shell).clickMenuItem(R.id.action_history);
        View row = list(shell, HistoryFragment.KEY_TAB_WAITING, 3).getChildAt(2);

        // Earlier recorded activity starts are cleared so the next one read is the row's own.
        shadowOf(shell).clearNextStartedActivities();
        row.performClick();
        Intent view = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The photo is opened through the FileProvider content address of its path in the
        // processed folder.
        assertEquals("content://com.evrinix.android.evrinix2.fileprovider/files/release/waiting/processed/IMG_W.jpg", view.getDataString());

        // Retry enqueues unique work named "FoundMediaWorker".
        row.findViewById(R.id.retryUpload).performClick();
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("FoundMediaWorker").get().isEmpty());

        // Delete first asks for confirmation; the file stays on disk until the positive button is
        // pressed.
        row.findViewById(R.id.delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete this photo?", shadowOf(dialog).getMessage().toString());
        assertTrue(waiting.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting.exists());
    }
}
