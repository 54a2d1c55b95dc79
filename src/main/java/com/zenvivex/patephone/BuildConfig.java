package com.zenvivex.patephone;

/**
 * Build settings. The server address comes from the system property {@code patephone.api}
 * (the replacement server in stubs/ on this machine), so runs and tests talk to it. It serves the
 * API, the media and the status page; the address has no trailing slash, so absolute paths
 * ("/client-api/...") are appended to it.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static String API_ENDPOINT = System.getProperty("patephone.api", "http://127.0.0.1:8080").replaceAll("/+$", "");
}
