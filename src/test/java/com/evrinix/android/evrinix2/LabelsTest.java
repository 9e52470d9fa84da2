/*
 * Drives the label picker, AddLabelsActivity, against the test server's label data for location
 * 10. It covers first and later syncs, search and date filters, selecting and clearing, a full
 * reload, a recreated screen and an offline reload. Syncs and database writes finish in the
 * background, so each step flushes the disk IO queue and then polls with waitFor. The poll ends
 * when the screen text, the stored rows or the last-updated preference show the result. stored()
 * reads every label back with an asterisk on the active ones, so one string shows both names and
 * active state.
 */
package com.evrinix.android.evrinix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.android.evrinix2.db.entities.LabelEntity;
import com.evrinix.android.evrinix2.ui.AddLabelsActivity;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LabelsTest extends AppTestBase {
    /**
     * Both times use the server's yyyy-MM-dd'T'HH:mm:ss form and are taken once, when the class
     * loads. LATER is 60000 ms after NOW.
     */
    private static final String NOW = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    private static final String LATER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000));

    private List<String> stored() {
        List<String> names = new ArrayList<>();
        // The % pattern matches every label in location 10, so this lists all stored labels,
        // sorted, with * after each active one.
        for (LabelEntity label : app.getDatabase().labelDao().x_findByLocationIdAndQuery(10, "%")) {
            names.add(label.getName() + (label.getActive() ? "*" : ""));
        }
        Collections.sort(names);
        return names;
    }

    private static String text(AddLabelsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A sync counts as done once the last-updated preference is non-empty. The count text is then
     * awaited because the list shows it only after the stored rows are loaded.
     */
    private AddLabelsActivity openAndSync() throws Exception {
        AddLabelsActivity activity = Robolectric.buildActivity(AddLabelsActivity.class).setup().get();
        waitFor(() -> !app.getUserPreferences().getLastUpdated().isEmpty());
        flushDiskIO();
        waitFor(() -> !text(activity, R.id.filtered_labels_number).isEmpty());
        return activity;
    }

    /**
     * Setting the text triggers the filter. The caller passes the count text it expects, such as 2
     * labels, and the method waits until that text appears.
     */
    private void search(AddLabelsActivity activity, String key, String expectedCount) throws Exception {
        ((EditText) activity.findViewById(R.id.search_box)).setText(key);
        flushDiskIO();
        waitFor(() -> expectedCount.equals(text(activity, R.id.filtered_labels_number)));
    }

    @Test
    public void firstOpenSyncsAllLabelsAndLaterSyncsOnlyWhatChanged() throws Exception {
        setUpDevice("Personal");
        AddLabelsActivity first = openAndSync();
        assertEquals("[Container 42, Container 43, Crane maintenance, Dock B inspection]", stored().toString());
        // with no search: today's labels that do not expire
        assertEquals("2 labels", text(first, R.id.filtered_labels_number));
        // Finishing the first screen lets the next one run its own sync against the changed server
        // data.
        first.finish();

        // label 1002 is renamed on the server without a new updated_at: a later sync skips it
        JsonObject data = server.data();
        // Despite the rename on the server, the stored name must stay Container 43 after the next
        // sync, as the final list shows.
        data.getAsJsonArray("labels").get(1).getAsJsonObject().addProperty("name", "Renamed quietly");
        // A new label whose updated_at is NOW must be picked up by the later sync and stored as
        // Container 44.
        JsonObject added = new JsonObject();
        added.addProperty("id", 1005);
        added.addProperty("location_id", 10);
        added.addProperty("name", "Container 44");
        added.addProperty("system_starts_at", NOW);
        added.addProperty("updated_at", NOW);
        data.getAsJsonArray("labels").add(added);
        // two labels destroyed on the server: the active one stays
        app.getDatabase().labelDao().x_setActive(Collections.singletonList(1001), 1);
        for (int id : new int[]{1001, 1003}) {
            JsonObject destroyed = new JsonObject();
            destroyed.addProperty("label_id", id);
            destroyed.addProperty("location_id", 10);
            destroyed.addProperty("destroyed_at", LATER);
            data.getAsJsonArray("destroyed_labels").add(destroyed);
        }
        // The later sync is detected by the last-updated preference moving away from this value.
        String before = app.getUserPreferences().getLastUpdated();
        AddLabelsActivity later = Robolectric.buildActivity(AddLabelsActivity.class).setup().get();
        waitFor(() -> !app.getUserPreferences().getLastUpdated().equals(before));
        flushDiskIO();
        // Destroyed labels are removed after the mark moves, so the test also waits for label 1003
        // itself to disappear.
        waitFor(() -> app.getDatabase().labelDao().x_findById(1003) == null);
        assertEquals("[Container 42*, Container 43, Container 44, Crane maintenance]", stored().toString());
        // an active label among the destroyed ones keeps the mark back, so they are asked for again
        assertEquals("", app.getUserPreferences().getLastDestroyed());
    }

    @Test
    public void searchSelectAndClearChangeWhatIsActiveAndLogIt() throws Exception {
        setUpDevice("Personal");
        AddLabelsActivity activity = openAndSync();

        // Container matches two labels and Dock matches one. An empty search returns to the two
        // default labels.
        search(activity, "Container", "2 labels");
        search(activity, "Dock", "1 label");
        search(activity, "", "2 labels");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Calendar.MONTH is zero-based, which is the form the date picker callback receives.
        // Picking yesterday should leave one label that started that day.
        activity.onDateSet(null, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        flushDiskIO();
        waitFor(() -> "1 label".equals(text(activity, R.id.filtered_labels_number)));
        // The reset button drops the date filter, so the Container search again shows both
        // containers.
        activity.findViewById(R.id.reset_filter_button).performClick();
        search(activity, "Container", "2 labels");

        // select one
        RecyclerView list = activity.findViewById(R.id.add_labels_recycler_view);
        // The second visible row is Container 43. Clicking it makes label 1002 active and writes a
        // log row whose ids are 1002.
        list.getChildAt(1).performClick();
        assertEquals("[Container 42, Container 43*, Crane maintenance, Dock B inspection]", stored().toString());
        assertEquals("1 selected label", text(activity, R.id.labels_selected_number));
        assertEquals("1002", app.getDatabase().labelLogDao().x_getActiveLabels(System.currentTimeMillis()).getIds());

        // select all of the filter, then clear all
        activity.findViewById(R.id.select_all_label).performClick();
        // Select all covers only the filtered rows, so the two containers become active and the
        // other two stay inactive. Names in the log are joined by commas with no spaces.
        assertEquals("[Container 42*, Container 43*, Crane maintenance, Dock B inspection]", stored().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.select_all_label)).isChecked());
        assertEquals("2 selected labels", text(activity, R.id.labels_selected_number));
        assertEquals("Container 42,Container 43", app.getDatabase().labelLogDao().x_getActiveLabels(System.currentTimeMillis()).getNames());

        // a photo taken now is tagged with the active labels
        File photo = new File(app.getUtil().getTaggingFolder(), "IMG_20.jpg");
        assertTrue(photo.createNewFile());
        // applyMetadata copies the labels active now into the photo's metadata, as names and as
        // ids in matching order.
        app.getMetadata().applyMetadata(photo);
        JSONObject metadata = app.getMetadata().getJSONMetadata(photo);
        assertEquals("Container 42,Container 43", metadata.getString("label_names"));
        assertEquals("1001,1002", metadata.getString("labels"));

        // Clear all deactivates every label and unticks select all. It also logs a snapshot with
        // an empty id list, so a lookup finds that row rather than null.
        activity.findViewById(R.id.clear_all_button).performClick();
        assertEquals("[Container 42, Container 43, Crane maintenance, Dock B inspection]", stored().toString());
        assertFalse(((CheckBox) activity.findViewById(R.id.select_all_label)).isChecked());
        assertEquals("", app.getDatabase().labelLogDao().x_getActiveLabels(System.currentTimeMillis()).getIds());
    }

    @Test
    public void reloadMenuSyncsEverythingAgainAndKeepsTheActiveLabels() throws Exception {
        setUpDevice("Personal");
        AddLabelsActivity activity = openAndSync();
        // Both containers are made active, and then every stored row is deleted, so the reload has
        // to fetch everything again.
        activity.findViewById(R.id.select_all_label).performClick();
        app.getDatabase().labelDao().deleteAll();
        assertEquals("[]", stored().toString());
        // the server sends one label with an update time that cannot be read
        JsonObject garbled = new JsonObject();
        garbled.addProperty("id", 1006);
        garbled.addProperty("location_id", 10);
        garbled.addProperty("name", "Container 45");
        garbled.addProperty("system_starts_at", NOW);
        garbled.addProperty("updated_at", "last week");
        server.data().getAsJsonArray("labels").add(garbled);

        // clickMenuItem runs the activity's menu handler as if the reload item had been tapped.
        shadowOf(activity).clickMenuItem(R.id.navigation_reload);
        flushDiskIO();
        // Five rows means the four server labels plus Container 45, so a label whose updated_at
        // cannot be parsed is still stored.
        waitFor(() -> stored().size() == 5);
        // The two containers come back active although their rows were deleted before the reload.
        assertEquals("[Container 42*, Container 43*, Container 45, Crane maintenance, Dock B inspection]", stored().toString());
        assertNull(app.getDatabase().labelDao().x_findById(2001));
    }

    @Test
    public void aRotatedScreenStillDropsDestroyedLabelsAndAnOfflineOneCanReload() throws Exception {
        setUpDevice("Personal");
        ActivityController<AddLabelsActivity> controller = Robolectric.buildActivity(AddLabelsActivity.class).setup();
        // the spinner goes once the first load has finished
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        flushDiskIO();
        flushDiskIO();
        // Label 1003 is destroyed only after the first load, so only the recreated activity's sync
        // can remove it.
        JsonObject destroyed = new JsonObject();
        destroyed.addProperty("label_id", 1003);
        destroyed.addProperty("location_id", 10);
        destroyed.addProperty("destroyed_at", LATER);
        server.data().getAsJsonArray("destroyed_labels").add(destroyed);
        // recreate() runs the rotation lifecycle, and the new instance must still act on the
        // destroy notice.
        controller.recreate();
        flushDiskIO();
        flushDiskIO();
        waitFor(() -> app.getDatabase().labelDao().x_findById(1003) == null);
        // The first screen is torn down before the offline case begins.
        controller.pause().stop().destroy();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network fakes having no connection. A reload tapped while offline is still
        // expected to refill the emptied table.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.getDatabase().labelDao().deleteAll();
        AddLabelsActivity offline = Robolectric.buildActivity(AddLabelsActivity.class).setup().get();
        shadowOf(offline).clickMenuItem(R.id.navigation_reload);
        flushDiskIO();
        waitFor(() -> !stored().isEmpty());
    }
}
