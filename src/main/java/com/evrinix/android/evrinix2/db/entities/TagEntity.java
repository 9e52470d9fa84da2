package com.evrinix.android.evrinix2.db.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.evrinix.android.evrinix2.models.Tag;

/**
 * A tag scanned from a QR code; every new photo or video carries the stored tags' names.
 */
@Entity(tableName = "tags")
public class TagEntity implements Tag {

    @PrimaryKey
    private int id;

    private String name;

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

    public String toString() {
        return this.name;
    }
}
