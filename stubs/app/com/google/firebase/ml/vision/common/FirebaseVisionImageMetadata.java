package com.google.firebase.ml.vision.common;

/**
 * Stand-in for Firebase ML Vision's image metadata: a frame's size, format and rotation.
 */
public class FirebaseVisionImageMetadata {
    public static final int IMAGE_FORMAT_NV21 = 17;

    final int width;
    final int height;

    private FirebaseVisionImageMetadata(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static class Builder {
        private int width;
        private int height;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /** Only NV21 frames are read. */
        public Builder setFormat(int format) {
            return this;
        }

        /** Codes are found at any rotation. */
        public Builder setRotation(int rotation) {
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(width, height);
        }
    }
}
