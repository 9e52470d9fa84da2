package com.evrinix.android.evrinix2.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.evrinix.android.evrinix2.db.entities.CameraEntity;

import java.util.List;

@Dao
public interface CameraDao {
    @Query("SELECT * FROM cameras ORDER BY name")
    LiveData<List<CameraEntity>> getAll();

    @Query("SELECT * FROM cameras WHERE location_id = :locationId ORDER BY name")
    LiveData<List<CameraEntity>> findByLocationId(int locationId);

    @Query("SELECT * FROM cameras WHERE location_id = :locationId ORDER BY name")
    List<CameraEntity> x_findByLocationId(int locationId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<CameraEntity> cameras);

    @Query("DELETE FROM cameras")
    void deleteAll();
}
