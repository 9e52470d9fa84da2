package com.evrinix.android.evrinix2.db;

import androidx.room.TypeConverter;

import com.evrinix.android.evrinix2.models.MediaInterface.StatusType;

/**
 * Stores a media status as its status code.
 */
public class Converters {

    @TypeConverter
    public static StatusType toStatusType(int statusCode) {
        return StatusType.forStatusCode(statusCode);
    }

    @TypeConverter
    public static int fromStatusType(StatusType statusType) {
        return statusType.getStatusCode();
    }
}
