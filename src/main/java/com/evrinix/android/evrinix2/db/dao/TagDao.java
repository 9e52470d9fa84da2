package com.evrinix.android.evrinix2.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.evrinix.android.evrinix2.db.entities.TagEntity;

import java.util.List;

@Dao
public interface TagDao {
    @Query("SELECT * FROM tags ORDER BY name")
    LiveData<List<TagEntity>> getAll();

    @Query("SELECT * FROM tags ORDER BY name")
    List<TagEntity> x_getAll();

    @Query("SELECT * FROM tags WHERE id = :id")
    TagEntity x_findById(int id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<TagEntity> tags);

    @Delete
    void delete(TagEntity tag);

    @Query("DELETE FROM tags")
    void deleteAll();
}
