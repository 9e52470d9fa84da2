package com.evrinix.android.evrinix2.utils;

/**
 * Receives the upload statistics that UploadStatsReceiver passes on.
 */
public interface UploadStatDisplay {
    void updateWaiting();

    void updateUploaded();

    void updateUploadProgress(String id, int progress);
}
