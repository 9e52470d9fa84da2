package com.evrinix.android.evrinix2.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.evrinix.android.evrinix2.db.entities.UserEntity;

import java.util.List;

@Dao
public interface UserDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<UserEntity> users);

    @Query("DELETE FROM users")
    void deleteAll();

    /** The signed-in user: the table holds at most one row. */
    @Query("SELECT * FROM users LIMIT 1")
    UserEntity x_findCurrent();
}
