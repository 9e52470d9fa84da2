/*
 * Performs one authenticated call to the backend and turns the reply into JSON. get and post
 * attach the stored credentials as headers, send the request to the manager's host through the
 * shared client, store any refreshed credentials the server returns, and sign the user out on a
 * 401. Only a 200 response yields a body. Every other outcome, including network errors reported
 * to Crash, returns null, so getMember, getCollection and postMember return null for any failure.
 * A new ApiRequest is built for each call through ApiManager.newApiRequest.
 */
package com.evrinix.android.evrinix2.api;

import android.net.TrafficStats;
import android.util.Log;

import com.evrinix.android.evrinix2.utils.Crash;
import com.evrinix.android.evrinix2.utils.Util;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApiRequest {
    public static final String TAG = "ApiRequest";
    private final ApiManager apiManager;
    private final Util util;

    ApiRequest(ApiManager apiManager) {
        this.apiManager = apiManager;
        util = new Util(apiManager.getContext());
    }


    /**
     * Without a stored access token nothing is sent, and null is returned at once.
     */
    private String get(String url) {
        HttpGet httpGet = new HttpGet(url);
        Credentials c = apiManager.getCredentials();

        if (!c.getAccessToken().isEmpty()) {
            Header[] headers = c.asHeaders();
            httpGet.setHeaders(headers);
            // Tags this thread's traffic with its thread id so Android network statistics can
            // attribute it.
            TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
            HttpResponse response = null;
            try {
                response = apiManager.getHttpClient().execute(apiManager.getHost(), httpGet);
                // Credentials from the response are stored only when its uid header equals the uid
                // that was sent, so a reply carrying another uid cannot replace the current login.
                if (response.getFirstHeader("uid") != null) {
                    if (response.getFirstHeader("uid").getValue().equals(httpGet.getFirstHeader("uid").getValue())) {
                        apiManager.setCredentialsFromResponse(response);
                    } else {
                        Log.d(TAG,"Request and response header uids don't match!!!!!!!!!!!!!!!");
                    }
                } else {
                    // A 401 without a uid header signs the user out. The log line after this block
                    // runs for every response that lacks a uid header, 401 or not.
                    if (response.getStatusLine().getStatusCode() == 401) {
                        Log.d(TAG, "Response is 401 unauthorized, sign out");
                        util.signOut(apiManager.getContext(), apiManager.getDatabase(), true);
                    }
                    Log.d(TAG, "Response didn't have credentials, is it unauthorized?");
                }
            } catch (ClientProtocolException e) {
                System.out.println("Couldn't connect to API");
                Crash.report(e);
            } catch (IOException e) {
                System.out.println("Couldn't connect to API");
                Crash.report(e);
            }
            // A 200 body is read into a string, which also frees the connection. A failed read is
            // reported and falls through to null.
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                try {
                    return EntityUtils.toString(response.getEntity());
                } catch (IOException e) {
                    Crash.report(e);
                }
            } else {
                release(response);
            }
        }
        return null;
    }

    /** Reads an unused response body to its end, so its connection goes back to the pool. */
    private void release(HttpResponse response) {
        if (response != null) {
            try {
                EntityUtils.consume(response.getEntity());
            } catch (IOException e) {
                Crash.report(e);
            }
        }
    }

    /**
     * Logs only the uid header in full. The access-token and client headers show their names only,
     * and all other headers are skipped.
     */
    public void logHeaders(Header[] headers) {
        for (Header header : headers) {
            if (header.getName().equals("uid")) {
                Log.d(TAG, header.toString());
            } else if (header.getName().equals("access-token") ||
                    header.getName().equals("client")) {
                // token values are kept out of the log
                Log.d(TAG, header.getName() + ": [redacted]");
            }
        }
    }


    public JSONObject getMember(String url) {
        String jsonString = get(url);
        JSONObject response = null;
        if (jsonString != null) {
            try {
                response = new JSONObject(jsonString);
            } catch (JSONException e) {
                Crash.report(e);
            }
        }
        return response;
    }

    public JSONArray getCollection(String url) {
        String jsonString = get(url);
        JSONArray response = null;
        // A body of exactly two spaces and a newline counts as an empty collection and gives null
        // without parsing.
        if (jsonString != null && !jsonString.equals("  \n")) {
            try {
                response = new JSONArray(jsonString);
            } catch (JSONException e) {
                Crash.report(e);
            }
        }
        return response;
    }

    /**
     * Unlike get, this sends even without an access token. It passes every response to
     * setCredentialsFromResponse, leaving Credentials.fromResponse to decide whether the response
     * holds credentials.
     */
    private String post(String url, HashMap<String, String> params) {
        HttpPost httpPost = new HttpPost(url);
        if (apiManager.getCredentials() != null) {
            httpPost.setHeaders(apiManager.getCredentials().asHeaders());
        }
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        // Field order follows the HashMap's iteration, not the order in which entries were put.
        for (String paramKey : params.keySet()) {
            nameValuePairs.add(new BasicNameValuePair(paramKey, params.get(paramKey)));
        }
        try {
            // If encoding fails, the error is reported and the request goes out with no body.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            Crash.report(e);
        }
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        HttpResponse response = null;
        try {
            response = apiManager.getHttpClient().execute(apiManager.getHost(), httpPost);
            apiManager.setCredentialsFromResponse(response);
            // The 401 sign-out happens after credentials have been stored from the same response.
            if (response.getStatusLine().getStatusCode() == 401) {
                Log.d(TAG, "Response is 401 unauthorized, sign out");
                util.signOut(apiManager.getContext(), apiManager.getDatabase(), true);
            }
        } catch (ClientProtocolException e) {
            Crash.report(e);
        } catch (IOException e) {
            Crash.report(e);
        }
        if (response != null && response.getStatusLine().getStatusCode() == 200) {
            try {
                return EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
                Crash.report(e);
            }
        } else {
            System.out.println("Request unsuccessful");
            release(response);
        }
        return null;
    }

    public JSONObject postMember(String url, HashMap<String, String> params) {
        String jsonString = post(url, params);
        JSONObject response = null;
        if (jsonString != null) {
            try {
                response = new JSONObject(jsonString);
            } catch (JSONException e) {
                Crash.report(e);
            }
        }
        return response;
    }

}
