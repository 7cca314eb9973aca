package com.app.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * Sends a signed-in user's playback position to the server. Fire and forget: the caller throttles
 * the calls and keeps the local copy, so the reply is not read.
 */
public final class PlaybackProgressSyncManager {

    private PlaybackProgressSyncManager() {
    }

    public static void sync(String userId, String contentType, String contentId, long positionMs, long durationMs) {
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        json.addProperty("user_id", userId);
        json.addProperty("video_id", contentId);
        json.addProperty("video_type", contentType);
        json.addProperty("episode_id", "");
        json.addProperty("position_ms", positionMs);
        json.addProperty("duration_ms", durationMs);
        RequestParams params = new RequestParams();
        params.put("data", API.toBase64(json.toString()));
        HttpClientProvider.newClient().post(Constant.PLAYBACK_PROGRESS_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }
}
