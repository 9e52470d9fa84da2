/*
 * A Room entity for the "locations" table that also serves as the Location model: an id, a name, a
 * photo resolution and three feature flags. The flags are boxed Booleans. usesVideo turns a stored
 * null into false, while usesTags and usesLabels return whatever is stored, null included.
 */
package com.evrinix.android.evrinix2.db.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.evrinix.android.evrinix2.models.Location;

@Entity(tableName = "locations")
public class LocationEntity implements Location {

    @PrimaryKey
    private int id;

    private String name;

    // Room reads and writes these four through the fields: their getters are not named getX.
    @ColumnInfo(name = "photo_resolution")
    public int photoResolution;

    @ColumnInfo(name = "uses_tags")
    public Boolean usesTags;

    @ColumnInfo(name = "uses_labels")
    public Boolean usesLabels;

    @ColumnInfo(name = "uses_video")
    public Boolean usesVideo;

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
    /**
     * Returns the stored value unchanged, so it can be null, unlike usesVideo.
     */
    public Boolean usesTags() {
        return usesTags;
    }
    public void setUsesTags(Boolean usesTags) {
        this.usesTags = usesTags;
    }

    /**
     * Like usesTags, this can return null when nothing is stored.
     */
    public Boolean usesLabels() {
        return usesLabels;
    }
    public void setUsesLabels(Boolean usesLabels) {
        this.usesLabels = usesLabels;
    }

    public int photoResolution() {
        return this.photoResolution;
    }

    public void setPhotoResolution(int photoResolution) {
        this.photoResolution = photoResolution;
    }

    @Override
    public Boolean usesVideo() {
        // a missing value counts as false
        return usesVideo == null ? Boolean.valueOf(false) : usesVideo;
    }

    public void setUsesVideo(Boolean usesVideo) {
        this.usesVideo = usesVideo;
    }
}
