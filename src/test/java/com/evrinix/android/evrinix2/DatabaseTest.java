/*
 * Tests the app's Room database through the instance the app hands out. One test opens it and
 * stores a media row, and one runs the label DAO's queries, active flags and deletes over six
 * fixed labels. One checks how the label log finds the snapshot in force at a given time. The last
 * runs two migrations, read by reflection, against a bare schema built by hand. All reads and
 * writes go through the DAO methods on that one database.
 */
package com.evrinix.android.evrinix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evrinix.android.evrinix2.db.AppDatabase;
import com.evrinix.android.evrinix2.db.dao.LabelDao;
import com.evrinix.android.evrinix2.db.dao.MediaDao_Impl;
import com.evrinix.android.evrinix2.db.entities.LabelEntity;
import com.evrinix.android.evrinix2.db.entities.LabelLogEntity;
import com.evrinix.android.evrinix2.db.entities.MediaEntity;
import com.evrinix.android.evrinix2.models.MediaInterface.StatusType;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DatabaseTest extends AppTestBase {

    /**
     * Builds a label in location 10, the location every query below asks for. startsAt and
     * expiresAt are stored as given, so an empty expiry and a null expiry stay separate cases.
     */
    private static LabelEntity label(int id, String name, String startsAt, String expiresAt, boolean active) {
        LabelEntity label = new LabelEntity();
        label.setId(id);
        label.setLocationId(10);
        label.setName(name);
        label.setSystemStartsAt(startsAt);
        label.setExpiresAt(expiresAt);
        label.setActive(active);
        return label;
    }

    /**
     * Sorting makes each assertion independent of the order a query returns its rows in.
     */
    private static List<String> names(List<LabelEntity> labels) {
        List<String> names = new ArrayList<>();
        for (LabelEntity label : labels) {
            names.add(label.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void freshDatabaseOpensWithTheMigrationsSchemaAndTheProjectsMediaDao() {
        AppDatabase db = app.getDatabase();
        // Room checks every table against the entities when it opens the database.
        db.getOpenHelper().getWritableDatabase();
        // The DAO must be the generated implementation class, and repeated calls must return the
        // same instance.
        assertSame(MediaDao_Impl.class, db.mediaDao().getClass());
        assertSame(db.mediaDao(), db.mediaDao());

        MediaEntity media = new MediaEntity();
        media.setMediaStoreUri("content://media/external/images/media/7");
        media.setStatus(StatusType.TAGGED);
        media.setAppPath("IMG_7.jpg");
        db.mediaDao().insertAll(Collections.singletonList(media));
        // The StatusType written on insert must come back unchanged through the lookup by app
        // path.
        assertEquals(StatusType.TAGGED, db.mediaDao().x_findByAppPath("IMG_7.jpg").getStatus());
    }

    @Test
    public void labelQueries() {
        LabelDao dao = app.getDatabase().labelDao();
        // The six labels cover the cases the queries split on. They are active and inactive, with
        // an expiry that is empty, null, in the future or long past, and with start days on
        // 2026-03-05, 2026-03-04 and in 2025.
        dao.insertAll(Arrays.asList(
                label(1, "Container 42", "2026-03-05T07:00:00", "", true),
                label(2, "Container 43", "2026-03-05T08:00:00", null, false),
                label(3, "Dock B", "2026-03-04T08:00:00", "2026-04-01T00:00:00", false),
                label(4, "Old crane", "2025-12-01T08:00:00", "", false),
                label(5, "Old active", "2025-12-01T08:00:00", "", true),
                label(6, "Expired long ago", "2025-11-01T08:00:00", "2025-11-02T00:00:00", true)));

        // Active here depends on the flag alone: label 6 is listed although its expiry has passed,
        // and the count query agrees with the list.
        assertEquals(Arrays.asList("Container 42", "Expired long ago", "Old active"), names(dao.x_getActiveByLocationId(10)));
        assertEquals(3, dao.x_getActiveByLocationIdCount(10));
        // Of ids 1 and 2 only label 1 is active, so the id list narrows the active set rather than
        // selecting rows by id.
        assertEquals(Collections.singletonList("Container 42"), names(dao.x_getActiveByLocationIdAndIds(10, Arrays.asList(1, 2))));

        // search: the day as yyyy/MM/dd, then the name
        assertEquals(Arrays.asList("Container 42", "Container 43"), names(dao.x_findByLocationIdAndQuery(10, "%ontainer%")));
        // The stored start 2026-03-05T07:00:00 is matched by 2026/03/05, so the pattern runs
        // against a day rewritten as yyyy/MM/dd, not against the stored string.
        assertEquals(Arrays.asList("Container 42", "Container 43"), names(dao.x_findByLocationIdAndQuery(10, "%2026/03/05%")));
        // A pattern with the date first and 43 after it matches only Container 43, because the day
        // text comes before the name in what is searched.
        assertEquals(Collections.singletonList("Container 43"), names(dao.x_findByLocationIdAndQuery(10, "%2026/03/05%43%")));
        assertEquals(Collections.singletonList("Dock B"), names(dao.x_findByLocationIdAndQuery(10, "%2026/03/04%")));
        // Dock B has a real expiry, so the null-expiry search on its day finds nothing. On
        // 2026-03-05 both Container 42 (empty expiry) and Container 43 (null expiry) match, so an
        // empty string counts as no expiry here.
        assertEquals(Collections.emptyList(), names(dao.x_findByLocationIdAndKeyAndNullExpiresAt(10, "%2026/03/04%")));
        assertEquals(Arrays.asList("Container 42", "Container 43"), names(dao.x_findByLocationIdAndKeyAndNullExpiresAt(10, "%2026/03/05%")));

        // Making labels 2 and 3 active adds them to the three already active, giving 5. Clearing
        // the location then resets every one.
        dao.x_setActive(Arrays.asList(2, 3), 1);
        assertEquals(5, dao.x_getActiveByLocationIdCount(10));
        dao.x_clearActiveByLocationId(10);
        assertEquals(0, dao.x_getActiveByLocationIdCount(10));

        // Only label 5 is active before the deletes. deleteInactiveOlderThan therefore removes
        // label 4, which is inactive and started 2025-12-01, but keeps label 5, which started on
        // the same day.
        dao.x_setActive(Collections.singletonList(5), 1);
        dao.deleteInactiveOlderThan("2026-01-01");
        assertNull(dao.x_findById(4));
        assertEquals("Old active", dao.x_findById(5).getName());
        // Dock B survives because its expiry of 2026-04-01 is after the cutoff, and label 6 must
        // be gone by this point.
        dao.deleteExpiredOlderThan("2026-01-01");
        assertNull(dao.x_findById(6));
        assertEquals("Dock B", dao.x_findById(3).getName());

        // Label 1 is made active first, so deleteInactiveByIds passes over it and removes only
        // label 2.
        dao.x_setActive(Collections.singletonList(1), 1);
        dao.deleteInactiveByIds(Arrays.asList(1, 2));
        assertEquals("Container 42", dao.x_findById(1).getName());
        assertNull(dao.x_findById(2));
    }

    @Test
    public void labelLogGivesTheLabelsActiveAtATime() {
        // Three snapshots at 1000, 2000 and 3000 ms each store their own time as the ids, so a
        // lookup shows which row it picked.
        for (long time : new long[]{1000L, 2000L, 3000L}) {
            LabelLogEntity row = new LabelLogEntity();
            row.setTimestamp(time);
            row.setIds(String.valueOf(time));
            row.setNames("at " + time);
            app.getDatabase().labelLogDao().insert(row);
        }
        // A lookup returns the latest snapshot at or before the time. 2999 gives the 2000 row,
        // 3000 gives the 3000 row itself, and 999 comes before every row and gives null.
        assertEquals("2000", app.getDatabase().labelLogDao().x_getActiveLabels(2999L).getIds());
        assertEquals("3000", app.getDatabase().labelLogDao().x_getActiveLabels(3000L).getIds());
        assertNull(app.getDatabase().labelLogDao().x_getActiveLabels(999L));
        // After deleting below 2500 the 2000 row is gone, so 2999 finds nothing, while 3500 still
        // finds the 3000 row.
        app.getDatabase().labelLogDao().x_deleteOlder(2500L);
        assertNull(app.getDatabase().labelLogDao().x_getActiveLabels(2999L));
        assertTrue(app.getDatabase().labelLogDao().x_getActiveLabels(3500L) != null);
    }

    @Test
    public void upgradesGoOnWhenAnAddedColumnIsAlreadyThere() throws Exception {
        // Creates a version 1 SQLite database holding only the two tables, each already carrying a
        // uses_video or expires_at column. The test passes as long as neither migration throws on
        // this schema.
        SupportSQLiteOpenHelper helper = new FrameworkSQLiteOpenHelperFactory().create(
                SupportSQLiteOpenHelper.Configuration.builder(app).callback(new SupportSQLiteOpenHelper.Callback(1) {
                    @Override
                    public void onCreate(SupportSQLiteDatabase db) {
                        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY, uses_video INTEGER)");
                        db.execSQL("CREATE TABLE labels (id INTEGER PRIMARY KEY, expires_at TEXT)");
                    }

                    // Left empty because the helper is only ever opened at version 1.
                    @Override
                    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                }).build());
        for (String name : new String[]{"MIGRATION_12_13", "MIGRATION_14_15"}) {
            // The migrations are private static fields, so reflection must open them, and
            // get(null) works because they are static.
            Field migration = AppDatabase.class.getDeclaredField(name);
            migration.setAccessible(true);
            ((Migration) migration.get(null)).migrate(helper.getWritableDatabase());
        }
        helper.close();
    }
}
