/*
 * Builds a new AsyncHttpClient per call, with a 15-second timeout and one retry after a 1000 ms
 * pause.
 */
package com.app.util;

import com.loopj.android.http.AsyncHttpClient;

public class HttpClientProvider {

    private static final int TIMEOUT_MS = 15000;

    public static AsyncHttpClient newClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(TIMEOUT_MS);
        client.setMaxRetriesAndTimeout(1, 1000);
        return client;
    }
}
