/*
 * Central access point to the backend API: owns one pooled HTTP client, the target host, a private
 * preferences file and the resource helpers for users, locations, cameras, labels and general
 * calls. Each helper is handed this manager and builds requests through newApiRequest, and each
 * request reads the credentials, host and client back from here. getCredentials asks
 * Credentials.fromStoredCredentials on every call, and responses store new credentials through
 * setCredentialsFromResponse.
 */
package com.evrinix.android.evrinix2.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrinix.android.evrinix2.BuildConfig;
import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.db.AppDatabase;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.impl.conn.PoolingHttpClientConnectionManager;

import java.util.concurrent.TimeUnit;

/**
 * Holds the HTTP client, the target host and one helper per resource. Evrinix2.getApiManager keeps
 * a single instance per application.
 */
public class ApiManager {

    // The evrinix2.api system property (e.g. http://127.0.0.1:8080) points the app at another server.
    private final HttpHost host = System.getProperty("evrinix2.api") != null
            ? HttpHost.create(System.getProperty("evrinix2.api"))
            : new HttpHost(BuildConfig.HOST, BuildConfig.PORT, BuildConfig.SCHEME);

    private final HttpClient httpClient;

    private final Context context;

    private final AppDatabase db;

    public static final String TAG = "ApiManager";

    public static final String PREFERENCE_FILE_KEY = "api_preferences";

    private final Users users;
    private final Locations locations;
    private final Cameras cameras;
    private final Labels labels;
    private final General general;

    private final SharedPreferences sharedPreferences;


    public ApiManager(Context context) {

        // The pooling manager lets the one client serve requests from several threads, reusing
        // connections whose responses have been read to the end.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        this.httpClient = HttpClientBuilder.create().setConnectionManager(cm).build();
        cm.closeIdleConnections(15, TimeUnit.SECONDS);

        this.context = context;
        // The application context must be Evrinix2, otherwise this cast throws.
        db = ((Evrinix2) context.getApplicationContext()).getDatabase();

        users = new Users(this);
        locations = new Locations(this);
        cameras = new Cameras(this);
        labels = new Labels(this);
        general = new General(this);

        // Must stay in step with the file Evrinix2.onCreate clears on upgrade. For the release
        // build it is "com.evrinix.android.evrinix2.release_api_preferences".
        sharedPreferences = context.getSharedPreferences(
                String.format("com.evrinix.android.evrinix2.%s_%s", BuildConfig.BUILD_TYPE, PREFERENCE_FILE_KEY),
                Context.MODE_PRIVATE);

    }

    /**
     * Both a non-empty stored access token and a current user row in the database are needed;
     * either one alone gives false.
     */
    public boolean isLoggedIn() {
        return !getCredentials().getAccessToken().isEmpty() && db.userDao().x_findCurrent() != null;
    }

    /**
     * A response that Credentials.fromResponse cannot turn into credentials leaves the stored ones
     * as they were.
     */
    void setCredentialsFromResponse(HttpResponse response) {
        Credentials credentials = Credentials.fromResponse(this, response);
        if (credentials != null) {
            credentials.storeCredentials();
        }
    }

    /**
     * Requests carry only relative paths, and the client sends them to this host.
     */
    HttpHost getHost() {
        return host;
    }

    public Credentials getCredentials() {
        return Credentials.fromStoredCredentials(this);
    }

    void resetCredentials() {
        Credentials.resetCredentials(this);
    }


    HttpClient getHttpClient() {
        return httpClient;
    }


    ApiRequest newApiRequest() {
        return new ApiRequest(this);
    }


    public Users getUsers() {
        return users;
    }

    public Locations getLocations() {
        return locations;
    }

    public General getGeneral() {
        return general;
    }

    public Cameras getCameras() {
        return cameras;
    }

    public Labels getLabels() {
        return labels;
    }


    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the context passed to the constructor, the same object as getContext.
     */
    public Context getApplicationContext() {
        return context;
    }

    public AppDatabase getDatabase() { return db; }

}
