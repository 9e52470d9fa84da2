package com.evrinix.android.evrinix2.db.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.evrinix.android.evrinix2.models.MediaInterface;

/**
 * One MediaStore item the app has seen, and where it is in the upload pipeline. The status is
 * stored as its int code; getStatus and setStatus convert it.
 */
@Entity(tableName = "media", indices = {
        @Index(value = "media_store_uri", unique = true),
        @Index(value = "app_path", unique = true)})
public class MediaEntity implements MediaInterface {

    @PrimaryKey(autoGenerate = true)
    private int id;

    @ColumnInfo(name = "evrinix_id")
    private int evrinixId;

    @ColumnInfo(name = "location_id")
    private int locationId;

    @ColumnInfo(name = "media_store_uri")
    private String mediaStoreUri;

    @ColumnInfo(name = "media_store_date_added")
    private long mediaStoreDateAdded;

    @ColumnInfo(name = "media_store_date_modified")
    private long mediaStoreDateModified;

    @ColumnInfo(name = "media_store_date_taken")
    private long mediaStoreDateTaken;

    @ColumnInfo(name = "status")
    private int statusCode;

    @ColumnInfo(name = "app_path")
    private String appPath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEvrinixId() {
        return evrinixId;
    }

    public void setEvrinixId(int evrinixId) {
        this.evrinixId = evrinixId;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getMediaStoreUri() {
        return mediaStoreUri;
    }

    public void setMediaStoreUri(String mediaStoreUri) {
        this.mediaStoreUri = mediaStoreUri;
    }

    public long getMediaStoreDateAdded() {
        return mediaStoreDateAdded;
    }

    public void setMediaStoreDateAdded(long mediaStoreDateAdded) {
        this.mediaStoreDateAdded = mediaStoreDateAdded;
    }

    public long getMediaStoreDateModified() {
        return mediaStoreDateModified;
    }

    public void setMediaStoreDateModified(long mediaStoreDateModified) {
        this.mediaStoreDateModified = mediaStoreDateModified;
    }

    public long getMediaStoreDateTaken() {
        return mediaStoreDateTaken;
    }

    public void setMediaStoreDateTaken(long mediaStoreDateTaken) {
        this.mediaStoreDateTaken = mediaStoreDateTaken;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public StatusType getStatus() {
        return StatusType.forStatusCode(statusCode);
    }

    public void setStatus(StatusType status) {
        this.statusCode = status.getStatusCode();
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public String toString() {
        return mediaStoreUri + " (" + getStatus().getTitle() + ")";
    }
}
