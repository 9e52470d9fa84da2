package com.google.firebase.ml.vision.barcode;

/**
 * Stand-in for Firebase ML Vision's detector options: which barcode formats to look for.
 */
public class FirebaseVisionBarcodeDetectorOptions {
    final int formats;

    private FirebaseVisionBarcodeDetectorOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        /**
         * Left unset, formats stays 0 and the stub detector finds nothing, unlike Firebase, which
         * defaults to all formats.
         */
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) {
                formats |= f;
            }
            return this;
        }

        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(formats);
        }
    }
}
