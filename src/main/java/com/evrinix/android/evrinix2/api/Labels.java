/*
 * Builds query URLs for the labels endpoints and fetches each one as a JSON array, using a new
 * ApiRequest for every call. Every label listing adds include=expires_at, and the filters combine
 * location_ids with last_updated. last_updated=0 is used when a full listing is wanted. Two
 * further methods query destroyed_labels for labels removed after a given timestamp.
 */
package com.evrinix.android.evrinix2.api;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;

public class Labels {
    private final ApiManager apiManager;
    private final String baseUrl = "/api/v1/labels";
    /**
     * locationQuery starts with "?", so it must be the first parameter. lastUpdatedQuery has no
     * separator, so each caller puts "?" or "&" before it.
     */
    private final String locationQuery = "?location_ids=";
    private final String lastUpdatedQuery = "last_updated=";
    private final String expiresQuery = "&include=expires_at";


    Labels(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    public JSONArray all() {
        ApiRequest apiRequest = apiManager.newApiRequest();

        return apiRequest.getCollection(baseUrl + ".json" + "?last_updated=0" + expiresQuery);

    }

    public JSONArray by_location_id(String location_id) {
        ApiRequest apiRequest = apiManager.newApiRequest();

        return apiRequest.getCollection(baseUrl + ".json" + locationQuery + location_id + "&last_updated=0" + expiresQuery);

    }

    public JSONArray by_location_and_last_updated(String location_id, String last_updated) {
        ApiRequest apiRequest = apiManager.newApiRequest();

        // For location "5" and last_updated "42" this requests
        // /api/v1/labels.json?location_ids=5&last_updated=42&include=expires_at.
        return apiRequest.getCollection(baseUrl + ".json" + locationQuery + location_id + "&" + lastUpdatedQuery + last_updated + expiresQuery);

    }

    public JSONArray by_last_updated(String last_updated) {
        ApiRequest apiRequest = apiManager.newApiRequest();

        return apiRequest.getCollection(baseUrl + ".json" + "?" + lastUpdatedQuery + last_updated + expiresQuery);

    }

    public JSONArray by_location_ids(List<String> locations_ids) {
        ApiRequest apiRequest = apiManager.newApiRequest();
        // The list ["3","7"] becomes "3,7". Unlike the other listings, this one sends no
        // last_updated parameter.
        String location_ids_string = TextUtils.join(",", locations_ids);

        return apiRequest.getCollection(baseUrl + ".json" + locationQuery + location_ids_string + expiresQuery);

    }

    public JSONArray deleted_after(String timestamp) {
        ApiRequest apiRequest = apiManager.newApiRequest();

        return apiRequest.getCollection("/api/v1/destroyed_labels" + "?last_updated=" + timestamp);

    }

    public JSONArray deleted_after_for_location(String location_id, String timestamp) {
        ApiRequest apiRequest = apiManager.newApiRequest();

        return apiRequest.getCollection("/api/v1/destroyed_labels" + "?location_ids=" + location_id + "&last_updated=" + timestamp);

    }

}
