/*
 * Holds the three authentication headers (access-token, client, uid) and moves them between HTTP
 * responses, SharedPreferences and outgoing requests. An instance is built from a response's
 * headers or from the stored preference strings. storeCredentials writes the current values back
 * under the keys accessToken, client and uid. Both reset paths overwrite the values with empty
 * strings and store them at once, so a later fromStoredCredentials yields three empty headers
 * rather than null.
 */
package com.evrinix.android.evrinix2.api;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.message.BasicHeader;

public class Credentials {
    private final ApiManager apiManager;
    private Header accessToken;
    private Header client;
    private Header uid;

    private Credentials(ApiManager apiManager, Header accessToken, Header client, Header uid) {
        this.apiManager = apiManager;
        this.accessToken = accessToken;
        this.client = client;
        this.uid = uid;
    }

    /**
     * Returns null unless the response carries all three headers, so a response missing any one of
     * them leaves the caller with no credentials at all.
     */
    static Credentials fromResponse(ApiManager apiManager, HttpResponse response) {
        Header accessToken = response.getFirstHeader("access-token");
        Header client = response.getFirstHeader("client");
        Header uid = response.getFirstHeader("uid");

        if (accessToken == null || client == null || uid == null) {
            return null;
        }

        return new Credentials(apiManager, accessToken, client, uid);
    }

    static Credentials fromStoredCredentials(ApiManager apiManager) {
        SharedPreferences sharedPreferences = apiManager.getSharedPreferences();
        // Missing preferences default to empty strings, so this never returns null. The preference
        // key is accessToken while the header name is access-token.
        Header accessToken = new BasicHeader("access-token", sharedPreferences.getString("accessToken", ""));
        Header client = new BasicHeader("client", sharedPreferences.getString("client", ""));
        Header uid = new BasicHeader("uid", sharedPreferences.getString("uid", ""));

        return new Credentials(apiManager, accessToken, client, uid);
    }

	/**
	 * Works without an instance: it builds a throwaway Credentials only to reuse storeCredentials
	 * and clear the stored values.
	 */
	static void resetCredentials(ApiManager apiManager) {
		Header accessToken = new BasicHeader("access-token", "");
		Header client = new BasicHeader("client", "");
		Header uid = new BasicHeader("uid", "");

		new Credentials(apiManager, accessToken, client, uid).storeCredentials();
	}

	public void resetCredentials() {
		accessToken = new BasicHeader("access-token", "");
		client = new BasicHeader("client", "");
		uid = new BasicHeader("uid", "");

		storeCredentials();
	}

    @NonNull
    @Override
    public String toString() {
        // Joins the three values with no separator, so values "t1", "c1" and "u1" give "t1c1u1".
        return accessToken.getValue() + client.getValue() + uid.getValue();
    }

    Header[] asHeaders() {
        // The header order is always access-token, client, uid.
        return new Header[]{accessToken, client, uid};
    }

    void storeCredentials() {
        // commit writes synchronously and blocks the caller until the values are saved.
        apiManager.getSharedPreferences().edit()
                .putString("accessToken", accessToken.getValue())
                .putString("client", client.getValue())
                .putString("uid", uid.getValue())
                .commit();
    }

    public String getAccessToken() {
        return accessToken.getValue();
    }
}
