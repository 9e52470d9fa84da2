/*
 * Fetches every location as a JSON array through a new ApiRequest, sending the query
 * without_labels=1.
 */
package com.evrinix.android.evrinix2.api;

import org.json.JSONArray;

public class Locations {
    private final ApiManager apiManager;

    Locations(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    public JSONArray all() {
        ApiRequest apiRequest = apiManager.newApiRequest();

        return apiRequest.getCollection("/api/v1/locations" + ".json" + "?without_labels=1");

    }

}
