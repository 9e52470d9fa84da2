package com.google.firebase.ml.vision.common;

/**
 * Stand-in for Firebase ML Vision's image: an NV21 camera frame and its size.
 */
public class FirebaseVisionImage {
    private final byte[] data;
    /**
     * The stub keeps only the frame's width and height and drops the metadata's rotation, which
     * Firebase applies before detection.
     */
    private final FirebaseVisionImageMetadata metadata;

    private FirebaseVisionImage(byte[] data, FirebaseVisionImageMetadata metadata) {
        this.data = data;
        this.metadata = metadata;
    }

    public static FirebaseVisionImage fromByteArray(byte[] data, FirebaseVisionImageMetadata metadata) {
        return new FirebaseVisionImage(data, metadata);
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return metadata.width;
    }

    public int getHeight() {
        return metadata.height;
    }
}
