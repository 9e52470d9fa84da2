/*
 * Wraps the user endpoints. Sign-in posts the email and password as a parameter map, the listing
 * and current-user calls fetch JSON, and sign-out works only on the device. Each network call uses
 * a new ApiRequest from ApiManager.
 */
package com.evrinix.android.evrinix2.api;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Users {
    private final String baseUrl = "/api/v1/users";
    private final ApiManager apiManager;

    Users(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    public JSONObject signIn(String email, String password) {
        ApiRequest apiRequest = apiManager.newApiRequest();
        HashMap<String, String> params = new HashMap<>();

        params.put("email", email);
        params.put("password", password);

        return apiRequest.postMember("/api/v1" + "/auth/sign_in.json", params);
    }

    public void signOut() {
        // Sign-out sends no request. It deletes every local user row and then resets the stored
        // credentials.
        apiManager.getDatabase().userDao().deleteAll();
        apiManager.resetCredentials();
    }
    public JSONArray all() {
        ApiRequest apiRequest = apiManager.newApiRequest();

        return apiRequest.getCollection(baseUrl + ".json");
    }
    public JSONObject current() {
        ApiRequest apiRequest = apiManager.newApiRequest();

        return apiRequest.getMember(baseUrl + "/current" + ".json");
    }

}
