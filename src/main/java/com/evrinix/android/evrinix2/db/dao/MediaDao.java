package com.evrinix.android.evrinix2.db.dao;

import androidx.lifecycle.LiveData;

import com.evrinix.android.evrinix2.db.entities.MediaEntity;

import java.util.List;

/**
 * The media table. MediaDao_Impl is its implementation; AppDatabase.mediaDao() hands it out.
 */
public interface MediaDao {
    long[] insertAll(List<MediaEntity> other);

    void delete(MediaEntity location);

    void update(MediaEntity location);

    void deleteAddedBefore(long addeddate);

    void deleteAll();

    List<MediaEntity> getAll();

    LiveData<List<MediaEntity>> getAllByIds(int[] location_ids);

    LiveData<MediaEntity> findByName(String name);

    LiveData<MediaEntity> findById(int media_id);

    LiveData<List<MediaEntity>> findByLocationId(int location_id);

    int count();

    List<MediaEntity> x_findByLocationId(int location_id);

    MediaEntity x_findById(int media_id);

    MediaEntity x_findByMediaStoreUri(String mediastoreuri);

    MediaEntity x_findByAppPath(String appPath);
}
