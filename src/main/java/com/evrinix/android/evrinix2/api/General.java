/*
 * Fetches the current Android versions document as a JSON object through a new request taken from
 * ApiManager on each call.
 */
package com.evrinix.android.evrinix2.api;

import org.json.JSONObject;

public class General {
    private final ApiManager apiManager;

    General(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    public JSONObject getVersions() {
        ApiRequest apiRequest = apiManager.newApiRequest();

        return apiRequest.getMember("/api/v1/android/versions/current.json");
    }

}
