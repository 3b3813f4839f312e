package com.movatic.maintenance;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Calls the maintenance API, which answers the unlock requests of the scanners.
 */
public class MovaticRestClient {
    /**
     * The maintenance API's address; the host points it at its server.
     */
    public static String BASE_URL = "https://maintenance.example/";

    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * PUTs the JSON entity to BASE_URL + path with the email and password as basic auth.
     */
    public static void put(String path, Context context, StringEntity entity, String email, String password, JsonHttpResponseHandler responseHandler) {
        client.setBasicAuth(email, password, true);
        client.put(context, BASE_URL + path, entity, "application/json", responseHandler);
    }
}
