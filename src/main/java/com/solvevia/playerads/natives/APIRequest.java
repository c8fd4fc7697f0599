package com.solvevia.playerads.natives;

/**
 * HTTP requests done in the native library APIRequest (src/main/jni).
 */
public class APIRequest {

    /**
     * GETs the url, following redirects, and returns the body, or "" when the request fails.
     */
    public static native String getRequest(String url);
}
