package com.bratevan.diary.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The oldest family's server helper (TrackedActivity): a GET of a path and query below the base URL,
 * or a POST of a form, which keeps passwords out of the URL.
 */
public class Api {
    private final String baseUrl;

    public Api(String baseUrl) {
        this.baseUrl = Server.url(baseUrl);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** GETs baseUrl + query; the body for status 200, otherwise (or on any I/O error) null. */
    public String get(String query) {
        return post(query, null);
    }

    /** POSTs the encoded form to baseUrl + path (a GET when form is null); the answer as get's. */
    public String post(String path, String form) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
