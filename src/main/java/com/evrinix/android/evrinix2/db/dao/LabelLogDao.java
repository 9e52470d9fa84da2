package com.evrinix.android.evrinix2.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.evrinix.android.evrinix2.db.entities.LabelLogEntity;

@Dao
public interface LabelLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LabelLogEntity labelLog);

    /** The labels active at the given time: the newest row written at or before it. */
    @Query("SELECT * FROM label_log WHERE timestamp <= :time ORDER BY timestamp DESC LIMIT 1")
    LabelLogEntity x_getActiveLabels(long time);

    @Query("DELETE FROM label_log WHERE timestamp < :time")
    void x_deleteOlder(long time);

    @Query("DELETE FROM label_log")
    void deleteAll();
}
