package com.evrinix.android.evrinix2.models;

/**
 * A media entry tracked by the app, holding its MediaStore URI and timestamps and its place in the
 * status pipeline.
 */
public interface MediaInterface {
    /**
     * Gets the Fota-Flo ID for this media
     * @return the Fota-Flo ID for this media
     */
    int getEvrinixId();

    /**
     * Gets the ID for this media
     * @return the ID for this media
     */
    int getId();

    /**
     * Gets the path to access this file from within Fota-Flo
     * @return the path to access this file from within Fota-Flo
     */
    String getAppPath();

    /**
     * Gets the URI for this media in the MediaStore table
     * @return the URI for this media in the MediaStore table
     */
    String getMediaStoreUri();

    /**
     * Gets the status type for this media
     * @return the status type for this media
     */
    StatusType getStatus();

    /**
     * Gets the status type value for this media
     * @return the status type value for this media
     */
    int getStatusCode();

    /**
     * Gets the time taken for this media
     * @return the time taken for this media
     */
    long getMediaStoreDateTaken();

    /**
     * Gets the date added for this media
     * @return the date added for this media
     */
    long getMediaStoreDateAdded();

    /**
     * Gets the date modified for this media
     * @return the date modified for this media
     */
    long getMediaStoreDateModified();

    /**
     * Text describing this media entry for display purposes
     * @return text describing this media entry
     */
    @Override
    String toString();

    /**
     * Status codes run from 0 to 9 in declaration order. forStatusCode relies on each code being
     * equal to the constant's ordinal.
     */
    enum StatusType {
        INITIALIZED(0),
        FOUND(1),
        TAGGING(2),
        TAGGED(3),
        PROCESSING(4),
        PROCESSED(5),
        THUMBNAIL_UPLOADING(6),
        THUMBNAIL_UPLOADED(7),
        FULL_SIZE_UPLOADING(8),
        FULL_SIZE_UPLOADED(9);

        /**
         * Cached copy of values(), because values() returns a new array on every call.
         */
        public static final StatusType[] values = StatusType.values();

        private final int statusCode;

        StatusType(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Display label for a status. "Unknown" is reached only if a constant is added without a
         * matching case.
         */
        public String getTitle() {
            switch (this) {
                case INITIALIZED:
                    return "Initialized";
                case FOUND:
                    return "Found";
                case TAGGING:
                    return "Tagging";
                case TAGGED:
                    return "Tagged";
                case PROCESSING:
                    return "Processing";
                case PROCESSED:
                    return "Processed";
                case THUMBNAIL_UPLOADING:
                    return "Thumbnail Uploading";
                case THUMBNAIL_UPLOADED:
                    return "Thumbnail Uploaded";
                case FULL_SIZE_UPLOADING:
                    return "Full-size Uploading";
                case FULL_SIZE_UPLOADED:
                    return "Full-size Uploaded";
                default:
                    return "Unknown";
            }
        }

        /**
         * Looks up by ordinal, so 7 gives THUMBNAIL_UPLOADED. A code outside 0..9 throws
         * ArrayIndexOutOfBoundsException instead of returning null.
         */
        public static StatusType forStatusCode(int statusType) {
            return values[statusType];
        }
    }
}
