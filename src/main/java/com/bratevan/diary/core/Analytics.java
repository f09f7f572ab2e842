package com.bratevan.diary.core;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.bratevan.diary.R;
import com.bratevan.diary.net.Server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The server calls of the BaseActivity2 screens, and their analytics events, which go to the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }

    /** Logs each of the events that the name joins with "|". */
    public static void logEvent(Context context, String names) {
        for (String name : names.split("\\|")) {
            Log.i(TAG, name);
        }
    }

    /**
     * POSTs the params as a form to the API path and returns the reply body, or null when the
     * server cannot be reached or answers with an HTTP error. Values are sent as given: a caller
     * that needs a value encoded encodes it itself.
     */
    public static String request(Context context, String endpoint, Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(param.getKey()).append('=').append(param.getValue() == null ? "" : param.getValue());
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(Server.url(context.getString(R.string.api_url_prod)) + endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() / 100 != 2) {
                Logger.log("request " + endpoint + ": HTTP " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            Logger.log("request " + endpoint + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The premium screen's name of request(). */
    public static String postRequest(Context context, String endpoint, Map<String, String> params) {
        return request(context, endpoint, params);
    }
}
