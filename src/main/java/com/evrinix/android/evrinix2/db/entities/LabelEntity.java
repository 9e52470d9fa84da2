/*
 * A Room entity for the "labels" table, indexed on name, active and system_starts_at, that also
 * serves as the Label model. It holds the label's location id, an active flag, expiry and system
 * start times kept as strings, and counters of photos and videos taken and uploaded. The derived
 * methods add the photo and video counters together and compare the totals to report whether
 * uploading has caught up. toString returns the name, so printing a label shows its name.
 */
package com.evrinix.android.evrinix2.db.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.evrinix.android.evrinix2.models.Label;

@Entity(tableName = "labels", indices = {@Index("name"), @Index("active"), @Index("system_starts_at")})
public class LabelEntity implements Label {

    @ColumnInfo(name = "expires_at")
    private String expiresAt;

    @PrimaryKey
    private int id;

    @ColumnInfo(name = "location_id")
    private int locationId;

    private String name;

    // Boxed, so the column can hold null. A new object starts as false, but a null column or
    // setActive(null) makes getActive return null.
    private Boolean active = false;

    @ColumnInfo(name = "system_starts_at")
    private String systemStartsAt;

    // All four counters start at 0 on a new object, so the totals below are 0 until they are set.
    @ColumnInfo(name = "photos_taken")
    private int photosTaken = 0;
    @ColumnInfo(name = "photos_uploaded")
    private int photosUploaded = 0;
    @ColumnInfo(name = "videos_taken")
    private int videosTaken = 0;
    @ColumnInfo(name = "videos_uploaded")
    private int videosUploaded = 0;

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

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

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    // Returns null when no name has been set.
    public String toString() {
        return this.name;
    }

    public String getSystemStartsAt() {
        return systemStartsAt;
    }

    public void setSystemStartsAt(String systemStartsAt) {
        this.systemStartsAt = systemStartsAt;
    }

    public int getPhotosTaken() {
        return this.photosTaken;
    }

    public void setPhotosTaken(int photosTaken) {
        this.photosTaken = photosTaken;
    }

    public int getPhotosUploaded() {
        return this.photosUploaded;
    }

    public void setPhotosUploaded(int photosUploaded) {
        this.photosUploaded = photosUploaded;
    }

    public int getVideosTaken() {
        return this.videosTaken;
    }

    public void setVideosTaken(int videosTaken) {
        this.videosTaken = videosTaken;
    }

    public int getVideosUploaded() {
        return this.videosUploaded;
    }

    public void setVideosUploaded(int videosUploaded) {
        this.videosUploaded = videosUploaded;
    }

    // Adds both counters: 3 photos and 2 videos taken gives 5.
    public int getMediaTaken() {
        return getPhotosTaken() + getVideosTaken();
    }

    public int getMediaUploaded() {
        return getPhotosUploaded() + getVideosUploaded();
    }

    // Only the combined totals are compared, not photos and videos separately. For example, 2
    // photos plus 1 video taken against 3 photos uploaded gives 3 == 3, which is true. With
    // nothing taken, 0 == 0 is also true.
    public boolean uploadComplete() {
        return getMediaTaken() == getMediaUploaded();
    }

}
