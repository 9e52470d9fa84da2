/*
 * Exposes the app's locations, cameras, labels and tags as LiveData lists from a single shared
 * repository. The constructor wraps each DAO getAll stream in a MediatorLiveData that forwards a
 * new list only once the database reports it has been created, so observers see nothing before
 * then. getCamerasByLocationId skips that gate and hands back the DAO query directly. getInstance
 * builds the one instance on its first call.
 */
package com.evrinix.android.evrinix2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.evrinix.android.evrinix2.db.AppDatabase;
import com.evrinix.android.evrinix2.db.entities.CameraEntity;
import com.evrinix.android.evrinix2.db.entities.LabelEntity;
import com.evrinix.android.evrinix2.db.entities.LocationEntity;
import com.evrinix.android.evrinix2.db.entities.TagEntity;

import java.util.List;

public class DataRepository {

    private final AppDatabase mDatabase;
    private final MediatorLiveData<List<LocationEntity>> mObservableLocations;
    private final MediatorLiveData<List<CameraEntity>> mObservableCameras;
    private final MediatorLiveData<List<LabelEntity>> mObservableLabels;
    private final MediatorLiveData<List<TagEntity>> mObservableTags;

    private static DataRepository sInstance;

    /**
     * Lists are handed on with postValue, so a DAO emission may be forwarded from any thread. A
     * list emitted while getDatabaseCreated still holds null is dropped, not queued, and observers
     * wait for the next emission.
     */
    private DataRepository(final AppDatabase database) {
        mDatabase = database;
        mObservableLocations = new MediatorLiveData<>();
        mObservableLocations.addSource(mDatabase.locationDao().getAll(),
                locationEntities -> {
                    if (mDatabase.getDatabaseCreated().getValue() != null) {
                        mObservableLocations.postValue(locationEntities);
                    }
                });
        mObservableCameras = new MediatorLiveData<>();
        mObservableCameras.addSource(mDatabase.cameraDao().getAll(),
                cameraEntities -> {
                    if (mDatabase.getDatabaseCreated().getValue() != null) {
                        mObservableCameras.postValue(cameraEntities);
                    }
                });
        mObservableLabels = new MediatorLiveData<>();
        mObservableLabels.addSource(mDatabase.labelDao().getAll(),
                labelEntities -> {
                    if (mDatabase.getDatabaseCreated().getValue() != null) {
                        mObservableLabels.postValue(labelEntities);
                    }
                });
        mObservableTags = new MediatorLiveData<>();
        mObservableTags.addSource(mDatabase.tagDao().getAll(),
                tagEntities -> {
                    if (mDatabase.getDatabaseCreated().getValue() != null) {
                        mObservableTags.postValue(tagEntities);
                    }
                });

    }

    /**
     * Only the first caller's database is used; later calls return the same instance whatever
     * database they pass. The second null check inside the lock stops two first calls that race
     * from each building a repository.
     */
    public static DataRepository getInstance(final AppDatabase database) {
        if (sInstance == null) {
            synchronized (DataRepository.class) {
                if (sInstance == null) {
                    sInstance = new DataRepository(database);
                }
            }
        }
        return sInstance;
    }

    public LiveData<List<LocationEntity>> getLocations() {
        return mObservableLocations;
    }

    public LiveData<List<CameraEntity>> getCameras() {
        return mObservableCameras;
    }

    public LiveData<List<LabelEntity>> getLabels() {
        return mObservableLabels;
    }

    public LiveData<List<TagEntity>> getTags() {
        return mObservableTags;
    }

    public LiveData<List<CameraEntity>> getCamerasByLocationId(int id) {
        return mDatabase.cameraDao().findByLocationId(id);
    }

}
