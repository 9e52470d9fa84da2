/*
 * Defines the app's Room database over seven entity tables and keeps one instance per process,
 * built lazily in getInstance with double-checked locking. Upgrades from version 7 up to 15 run
 * through the chained migrations. Any upgrade path they don't cover falls back to a destructive
 * rebuild. Readiness is published through a LiveData flag, set at startup if the database file
 * already exists, or from the onCreate callback when Room first creates the database. Queries are
 * allowed on the main thread.
 */
package com.evrinix.android.evrinix2.db;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.evrinix.android.evrinix2.AppExecutors;
import com.evrinix.android.evrinix2.db.dao.CameraDao;
import com.evrinix.android.evrinix2.db.dao.LabelDao;
import com.evrinix.android.evrinix2.db.dao.LabelLogDao;
import com.evrinix.android.evrinix2.db.dao.LocationDao;
import com.evrinix.android.evrinix2.db.dao.MediaDao;
import com.evrinix.android.evrinix2.db.dao.TagDao;
import com.evrinix.android.evrinix2.db.dao.UserDao;
import com.evrinix.android.evrinix2.db.dao.MediaDao_Impl;
import com.evrinix.android.evrinix2.db.entities.CameraEntity;
import com.evrinix.android.evrinix2.db.entities.LabelEntity;
import com.evrinix.android.evrinix2.db.entities.LabelLogEntity;
import com.evrinix.android.evrinix2.db.entities.LocationEntity;
import com.evrinix.android.evrinix2.db.entities.MediaEntity;
import com.evrinix.android.evrinix2.db.entities.TagEntity;
import com.evrinix.android.evrinix2.db.entities.UserEntity;

/**
 * The version must equal the highest migration target. If it is raised with no migration reaching
 * the new number, fallbackToDestructiveMigration drops and recreates every table. exportSchema =
 * false means no schema file is written.
 */
@Database(entities = {UserEntity.class, LabelEntity.class, LocationEntity.class, CameraEntity.class, TagEntity.class, MediaEntity.class, LabelLogEntity.class}, version = 15, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {
    private static final String TAG = "AppDatabase";
    // Set only inside getInstance. getDb reads it directly.
    private static AppDatabase sInstance;
    public static final String DATABASE_NAME = "evrinix-2";

    public abstract UserDao userDao();

    public abstract LabelDao labelDao();

    public abstract LocationDao locationDao();

    public abstract CameraDao cameraDao();

    public abstract TagDao tagDao();

    // Null until the first mediaDao call. The synchronized accessor makes sure only one instance
    // is ever assigned.
    private MediaDao mediaDao;

    // The project's own MediaDao_Impl, built once per database, rather than one Room generates.
    public synchronized MediaDao mediaDao() {
        if (mediaDao == null) {
            mediaDao = new MediaDao_Impl(this);
        }
        return mediaDao;
    }

    public abstract LabelLogDao labelLogDao();

    // Never builds the database. It returns null until getInstance has run once.
    public static AppDatabase getDb(){
        return sInstance;
    }

    static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            Log.d(TAG, "Migrating DB from version 7 to 8");

            // SQLite treats NULLs as distinct in a unique index, so many rows may leave
            // media_store_uri or app_path NULL while every non-NULL value must be unique.
            database.execSQL("CREATE TABLE IF NOT EXISTS 'media' ('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'evrinix_id' INTEGER NOT NULL, 'location_id' INTEGER NOT NULL, 'media_store_uri' TEXT, 'media_store_date_added' INTEGER NOT NULL, 'media_store_date_modified' INTEGER NOT NULL, 'media_store_date_taken' INTEGER NOT NULL, 'status' INTEGER NOT NULL, 'app_path' TEXT)");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'index_media_media_store_uri' ON 'media' ('media_store_uri')");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'index_media_app_path' ON 'media' ('app_path')");
        }
    };

    static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            Log.d(TAG, "Migrating DB from version 8 to 9");

            // The labels table is dropped instead of altered, so every stored label row is lost
            // and the table starts empty after this step.
            database.execSQL("DROP TABLE IF EXISTS `labels`");
            database.execSQL("CREATE TABLE IF NOT EXISTS `labels` (`id` INTEGER NOT NULL, `location_id` INTEGER NOT NULL, `name` TEXT, `active` INTEGER, `photos_taken` INTEGER NOT NULL, `photos_uploaded` INTEGER NOT NULL, `videos_taken` INTEGER NOT NULL, `videos_uploaded` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_labels_name` ON `labels` (`name`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_labels_active` ON `labels` (`active`)");

        }
    };

    static final Migration MIGRATION_9_10 = new Migration(9, 10) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            Log.d(TAG, "Migrating DB from version 9 to 10");

            database.execSQL("DROP TABLE IF EXISTS `label_log`");
            // Because timestamp is the primary key, two log rows can never share the same
            // timestamp value.
            database.execSQL("CREATE TABLE IF NOT EXISTS `label_log` (`ids` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `names` TEXT NOT NULL, PRIMARY KEY(`timestamp`))");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_label_log_timestamp` ON `label_log` (`timestamp`)");

        }
    };

    // No schema change happens here. The step exists so Room finds a path from 10 to 11 instead of
    // falling back to a destructive rebuild.
    static final Migration MIGRATION_10_11 = new Migration(10, 11) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            Log.d(TAG, "Migrating DB from version 10 to 11");
        }
    };

    static final Migration MIGRATION_11_12 = new Migration(11, 12) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            Log.d(TAG, "Migrating DB from version 11 to 12");

            // The labels table is dropped again, so stored labels are discarded. The new table
            // adds system_starts_at with its own index.
            database.execSQL("DROP TABLE IF EXISTS `labels`");
            database.execSQL("CREATE TABLE IF NOT EXISTS `labels` (`id` INTEGER NOT NULL, `location_id` INTEGER NOT NULL, `name` TEXT, `system_starts_at` TEXT, `active` INTEGER, `photos_taken` INTEGER NOT NULL, `photos_uploaded` INTEGER NOT NULL, `videos_taken` INTEGER NOT NULL, `videos_uploaded` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_labels_name` ON `labels` (`name`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_labels_active` ON `labels` (`active`)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_labels_system_starts_at` ON `labels` (`system_starts_at`)");

        }
    };

    static final Migration MIGRATION_12_13 = new Migration(12, 13) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            Log.d(TAG, "Migrating DB from version 12 to 13");
            // ADD COLUMN fails if the column already exists. That exact SQLite message is treated
            // as already migrated, so the step can run on a table that has the column. Any other
            // error is rethrown and fails the migration. The check depends on the message text.
            try {
                database.execSQL("ALTER TABLE locations " + " ADD COLUMN uses_video INTEGER");
            } catch (SQLiteException e) {
                if (e.toString().contains("duplicate column name: uses_video")) {
                    Log.d(TAG, "uses_video already exists on locations.  Ignoring the error.");
                } else {
                    throw e;
                }

            }
        }
    };
    // Like 10 to 11, this only advances the version, so the chain stays unbroken.
    static final Migration MIGRATION_13_14 = new Migration(13, 14) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            Log.d(TAG, "Migrating DB from version 13 to 14");

        }
    };

    static final Migration MIGRATION_14_15 = new Migration(14, 15) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            Log.d(TAG, "Migrating DB from version 14 to 15");
            try {
                // Existing label rows get NULL for expires_at. A duplicate-column error is ignored
                // as in the 12 to 13 step.
                database.execSQL("ALTER TABLE labels " + " ADD COLUMN expires_at TEXT");
            } catch (SQLiteException e) {
                if (e.toString().contains("duplicate column name: expires_at")) {
                    Log.d(TAG, "expires_at already exists on labels.  Ignoring the error.");
                } else {
                    throw e;
                }

            }

        }
    };

    // The outer null check skips the lock once the instance exists. The inner check stops two
    // threads that both passed the outer check from building twice. The application context is
    // used so no Activity is held by the singleton.
    public static AppDatabase getInstance(final Context context, final AppExecutors executors) {
        if (sInstance == null) {
            synchronized (AppDatabase.class) {
                if (sInstance == null) {
                    sInstance = buildDatabase(context.getApplicationContext(), executors);
                    // Mark the database as created if its file already exists.
                    sInstance.updateDatabaseCreated(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private static AppDatabase buildDatabase(final Context appContext,
                                             final AppExecutors executors) {
        // Each addMigrations call registers one step, so Room can chain 7 to 15 in a single open.
        // Any pair not covered triggers the destructive fallback.
        return Room.databaseBuilder(appContext, AppDatabase.class, DATABASE_NAME)
                .addCallback(new Callback() {
                    @Override
                    public void onCreate(@NonNull SupportSQLiteDatabase db) {
                        super.onCreate(db);
                        // The flag is set on the disk executor, and the task fetches the singleton
                        // through getInstance instead of capturing a reference.
                        executors.diskIO().execute(() -> {
                            AppDatabase database = AppDatabase.getInstance(appContext, executors);
                            // Notify that the database was created and it's ready to be used.
                            database.setDatabaseCreated();
                        });
                    }
                })
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .addMigrations(MIGRATION_7_8)
                .addMigrations(MIGRATION_8_9)
                .addMigrations(MIGRATION_9_10)
                .addMigrations(MIGRATION_10_11)
                .addMigrations(MIGRATION_11_12)
                .addMigrations(MIGRATION_12_13)
                .addMigrations(MIGRATION_13_14)
                .addMigrations(MIGRATION_14_15)
                .build();
    }

    // onCreate fires only when Room first creates the file. This check lets a database created in
    // an earlier run still report ready.
    private void updateDatabaseCreated(final Context context) {
        if (context.getDatabasePath(DATABASE_NAME).exists()) {
            setDatabaseCreated();
        }
    }

    private void setDatabaseCreated(){
        // postValue can be called from any thread, which fits the executor callback. Observers
        // receive the value on the main thread, and several posts made before dispatch collapse
        // into the last one.
        mIsDatabaseCreated.postValue(true);
    }

    // Starts with no value, so observers get nothing until the database is ready. Nothing here
    // ever sets it back to false.
    private final MutableLiveData<Boolean> mIsDatabaseCreated = new MutableLiveData<>();

    // Exposed as read-only LiveData, so only this class can change the flag.
    public LiveData<Boolean> getDatabaseCreated() {
        return mIsDatabaseCreated;
    }

}
