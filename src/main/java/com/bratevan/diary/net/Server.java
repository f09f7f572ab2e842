package com.bratevan.diary.net;

/**
 * The app's server. Its address is the resource that the caller names (base_url, api_url_prod,
 * api_url_dev: 127.0.0.1 and the stub server's port), unless the system property "diary.server"
 * sets another base, as the tests and the start command do for a stub server on a free port.
 */
public final class Server {

    private Server() {
    }

    /** The configured URL, or the "diary.server" base in its place, keeping the trailing slash. */
    public static String url(String configured) {
        String base = System.getProperty("diary.server");
        if (base == null) {
            return configured;
        }
        return configured.endsWith("/") ? base + "/" : base;
    }
}
