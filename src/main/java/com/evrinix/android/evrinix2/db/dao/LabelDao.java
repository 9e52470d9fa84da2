package com.evrinix.android.evrinix2.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.evrinix.android.evrinix2.db.entities.LabelEntity;

import java.util.List;

/**
 * Labels keep their active flag locally; the server never sends it. Dates are ISO times
 * (yyyy-MM-ddTHH:mm:ss) and an empty expires_at means the label does not expire.
 */
@Dao
public interface LabelDao {
    @Query("SELECT * FROM labels ORDER BY name")
    LiveData<List<LabelEntity>> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<LabelEntity> labels);

    @Update
    void x_update(LabelEntity label);

    @Query("SELECT * FROM labels WHERE id = :id")
    LabelEntity x_findById(int id);

    @Query("DELETE FROM labels")
    void deleteAll();

    @Query("UPDATE labels SET active = :active WHERE id IN (:ids)")
    void x_setActive(List<Integer> ids, int active);

    @Query("UPDATE labels SET active = 0 WHERE location_id = :locationId")
    void x_clearActiveByLocationId(int locationId);

    @Query("SELECT * FROM labels WHERE location_id = :locationId AND active = 1 ORDER BY name")
    List<LabelEntity> x_getActiveByLocationId(int locationId);

    @Query("SELECT * FROM labels WHERE location_id = :locationId AND active = 1 AND id IN (:ids) ORDER BY name")
    List<LabelEntity> x_getActiveByLocationIdAndIds(int locationId, List<Integer> ids);

    @Query("SELECT COUNT(*) FROM labels WHERE location_id = :locationId AND active = 1")
    int x_getActiveByLocationIdCount(int locationId);

    @Query("DELETE FROM labels WHERE id IN (:ids) AND IFNULL(active, 0) = 0")
    void deleteInactiveByIds(List<Integer> ids);

    @Query("DELETE FROM labels WHERE IFNULL(active, 0) = 0 AND system_starts_at < :date")
    void deleteInactiveOlderThan(String date);

    @Query("DELETE FROM labels WHERE IFNULL(expires_at, '') != '' AND expires_at < :date")
    void deleteExpiredOlderThan(String date);

    /** filter is "%yyyy/MM/dd%key%": the start day as yyyy/MM/dd, then the name. */
    @Query("SELECT * FROM labels WHERE location_id = :locationId"
            + " AND IFNULL(strftime('%Y/%m/%d', system_starts_at), '') || ' ' || name LIKE :filter"
            + " ORDER BY name")
    List<LabelEntity> x_findByLocationIdAndQuery(int locationId, String filter);

    @Query("SELECT * FROM labels WHERE location_id = :locationId AND IFNULL(expires_at, '') = ''"
            + " AND IFNULL(strftime('%Y/%m/%d', system_starts_at), '') || ' ' || name LIKE :filter"
            + " ORDER BY name")
    List<LabelEntity> x_findByLocationIdAndKeyAndNullExpiresAt(int locationId, String filter);
}
