package com.evrinix.android.evrinix2.db.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.evrinix.android.evrinix2.models.Camera;

/**
 * A camera of one location, as the locations call lists it.
 */
@Entity(tableName = "cameras")
public class CameraEntity implements Camera {

    @PrimaryKey
    private int id;

    private String name;

    @ColumnInfo(name = "location_id")
    private int locationId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String toString() {
        return this.name;
    }
}
