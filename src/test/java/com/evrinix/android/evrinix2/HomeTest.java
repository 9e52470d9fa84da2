/*
 * Drives the home screen, ShellActivity, under Robolectric and reads its views. It checks the
 * network line, the uploads-today line and progress bar, the label and tag tabs, and the
 * active-labels list with its button to the label picker. Network changes are faked by swapping
 * the shadow connectivity manager's active network and broadcasting CONNECTIVITY_ACTION.
 * Assertions come after the main looper is idled so that UI work the screen has posted has run.
 */
package com.evrinix.android.evrinix2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.android.evrinix2.db.entities.LabelEntity;
import com.evrinix.android.evrinix2.db.entities.TagEntity;
import com.evrinix.android.evrinix2.ui.AddLabelsActivity;
import com.evrinix.android.evrinix2.ui.ShellActivity;
import com.evrinix.android.evrinix2.utils.UploadStats;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class HomeTest extends AppTestBase {

    /**
     * Null leaves the device with no active network. Otherwise the network reports as connected
     * with the given legacy type, such as TYPE_WIFI. The broadcast and the looper idle let the
     * screen react before the caller asserts.
     */
    private void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A location-10 label marked active, with start and expiry left unset.
     */
    private static LabelEntity activeLabel(int id, String name) {
        LabelEntity label = new LabelEntity();
        label.setId(id);
        label.setLocationId(10);
        label.setName(name);
        label.setActive(true);
        return label;
    }

    private static String text(ShellActivity shell, int id) {
        return ((TextView) shell.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsNetworkUploadsAndLabelAndTagTabs() throws Exception {
        setUpDevice("Personal");
        app.getDatabase().labelDao().insertAll(Arrays.asList(activeLabel(1, "Container 42"), activeLabel(2, "Container 43")));
        TagEntity tag = new TagEntity();
        tag.setId(7);
        tag.setName("Pallet 7");
        app.getDatabase().tagDao().insertAll(Collections.singletonList(tag));
        // Two increments should make the uploads line read 2 uploaded today.
        app.getInternalPreferences().incrementUploadedToday();
        app.getInternalPreferences().incrementUploadedToday();

        ShellActivity shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals("Connected to Wi-Fi", text(shell, R.id.network_status));
        assertEquals("2 uploaded today", text(shell, R.id.stats_uploaded_today));
        // With nothing waiting, the progress bar is invisible rather than gone.
        assertEquals(View.INVISIBLE, shell.findViewById(R.id.upload_progress).getVisibility());
        TabLayout tabs = shell.findViewById(R.id.tabs);
        // Tab titles carry counts: two active labels on the first tab and one tag on the second.
        assertEquals("2 LabelS", tabs.getTabAt(0).getText().toString());
        assertEquals("1 Tag", tabs.getTabAt(1).getText().toString());
        assertEquals(View.VISIBLE, tabs.getVisibility());

        // a photo waiting to upload: the screen hears of it through the upload statistics
        assertEquals(true, new File(app.getUtil().getFoundFolder(), "IMG_1.jpg").createNewFile());
        // The screen shows the new waiting file only after waitingUpdated reports it. waitFor
        // polls because the text changes after the call returns, not during it.
        new UploadStats(app).waitingUpdated();
        waitFor(() -> "Uploading…".equals(text(shell, R.id.stats_uploaded_today)));
        // While uploading, the bar becomes visible and the uploads line changes from a count to
        // Uploading….
        assertEquals(View.VISIBLE, shell.findViewById(R.id.upload_progress).getVisibility());

        network(ConnectivityManager.TYPE_MOBILE);
        // Mobile data and ethernet each get their own wording, and ethernet shows just Connected.
        assertEquals("Connected to mobile data", text(shell, R.id.network_status));
        network(ConnectivityManager.TYPE_ETHERNET);
        assertEquals("Connected", text(shell, R.id.network_status));
        network(null);
        assertEquals("No network connection", text(shell, R.id.network_status));
        // With no network the uploads line returns to the count of 2, although the waiting file is
        // still in the found folder.
        assertEquals("2 uploaded today", text(shell, R.id.stats_uploaded_today));
    }

    @Test
    public void locationUsingOnlyLabelsHidesTheTabBar() throws Exception {
        setUpDevice("Personal");
        // Location 20 with camera 201 is expected to give a single tab, and a single tab hides the
        // whole bar as GONE rather than INVISIBLE.
        app.getUserPreferences().setLocationId(20);
        app.getUserPreferences().setCameraId(201);
        ShellActivity shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = shell.findViewById(R.id.tabs);
        assertEquals(1, tabs.getTabCount());
        assertEquals(View.GONE, tabs.getVisibility());
    }

    @Test
    public void activeLabelsListTheLocationsActiveLabelsAndOpenTheLabelPicker() throws Exception {
        setUpDevice("Personal");
        LabelEntity inactive = activeLabel(3, "Dock B");
        inactive.setActive(false);
        // Only Container 42 is active, so the list must hold exactly one row, with that name in
        // its first child.
        app.getDatabase().labelDao().insertAll(Arrays.asList(activeLabel(1, "Container 42"), inactive));
        ShellActivity shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = shell.findViewById(R.id.labels_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Container 42", ((TextView) list.getChildAt(0).findViewById(R.id.label_name)).getText().toString());

        // The click must start AddLabelsActivity. Robolectric records the started intent instead
        // of launching the activity, so the component name can be read back.
        shell.findViewById(R.id.btn_labels).performClick();
        assertEquals(AddLabelsActivity.class.getName(), shadowOf(shell).getNextStartedActivity().getComponent().getClassName());
    }
}
