package com.evrinix.android.evrinix2.db.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.evrinix.android.evrinix2.models.User;

/**
 * The signed-in user. LocationSettings.setUserFromJSONObject keeps exactly one row.
 */
@Entity(tableName = "users")
public class UserEntity implements User {

    @PrimaryKey
    private int id;

    @ColumnInfo(name = "location_id")
    private int locationId;

    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String toString() {
        return this.name;
    }
}
