/*
 * Builds the camera endpoints as paths relative to the API host and fetches each with a fresh
 * ApiRequest, returning null on any failure.
 */
package com.evrinix.android.evrinix2.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cameras {

    private final ApiManager apiManager;
    private final String baseUrl = "/api/v1/cameras";

    Cameras(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    public JSONArray all() {
        return apiManager.newApiRequest().getCollection(
                baseUrl + ".json");
    }

    public JSONObject current() {
        return apiManager.newApiRequest().getMember(
                baseUrl + "/current.json");
    }

    /**
     * For locationId 5 the path is /api/v1/locations/5/cameras.json.
     */
    public JSONArray forLocation(String locationId) {
        return apiManager.newApiRequest().getCollection(
                "/api/v1/locations" + "/" + locationId + "/cameras.json");
    }

}
