package com.evrinix.android.evrinix2.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.evrinix.android.evrinix2.db.entities.LocationEntity;

import java.util.List;

@Dao
public interface LocationDao {
    @Query("SELECT * FROM locations ORDER BY name")
    LiveData<List<LocationEntity>> getAll();

    @Query("SELECT * FROM locations ORDER BY name")
    List<LocationEntity> x_getAll();

    @Query("SELECT * FROM locations WHERE id = :id")
    LocationEntity x_findById(int id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<LocationEntity> locations);

    @Query("DELETE FROM locations")
    void deleteAll();
}
