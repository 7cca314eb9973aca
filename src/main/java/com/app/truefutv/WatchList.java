/*
 * Sends an add-to-watch-list request for the saved user and reports the outcome to a
 * WatchListClickListener as a success flag and a message. applyWatch returns at once, with no
 * request and no callback, when the title is already listed. Otherwise the body is the API base
 * object plus user id, post id and post type, sent as Base64 JSON in "data". Each reply leads to
 * one listener call.
 */
package com.app.truefutv;

import android.app.Activity;

import com.app.util.API;
import com.app.util.Constant;
import com.app.util.HttpClientProvider;
import com.app.util.WatchListClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/** Adds a title to the signed-in user's watch list on the server and reports the server's message. */
public class WatchList {

    /**
     * The activity is used only to read the failure message string.
     */
    private final Activity activity;

    public WatchList(Activity activity) {
        this.activity = activity;
    }

    /** The server offers adding only, so a title already in the list (inWatchList) is left as it is. */
    public void applyWatch(boolean inWatchList, String videoId, String videoType, WatchListClickListener listener) {
        if (inWatchList) {
            // The listener is not called on this path, so the caller gets no reply.
            return;
        }
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        json.addProperty("user_id", MyApplication.getInstance().getSavedUserId());
        json.addProperty("post_id", videoId);
        json.addProperty("post_type", videoType);
        RequestParams params = new RequestParams();
        params.put("data", API.toBase64(json.toString()));

        HttpClientProvider.newClient().post(Constant.WATCHLIST_ADD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject result = new JSONObject(new String(responseBody))
                            .getJSONArray("VIDEO_STREAMING_APP").getJSONObject(0);
                    // Success only when "success" reads as "1"; optString turns a numeric 1 into
                    // "1" as well.
                    listener.onItemClick("1".equals(result.optString("success")), result.optString("msg"));
                } catch (Exception e) {
                    // A reply that is not JSON, lacks the array or has it empty is handled as a
                    // failure and shows the fixed watch_list_failed text instead of the server's
                    // message.
                    onFailure(statusCode, headers, responseBody, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                listener.onItemClick(false, activity.getString(R.string.watch_list_failed));
            }
        });
    }
}
