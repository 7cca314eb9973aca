/*
 * Loads one show by the id in extra "Id", lists its seasons and episodes as plain text rows, and
 * plays a tapped episode through the inherited player. onCreate binds the views, hands the details
 * layout to hostPlayer and posts the request. The response handler hides the progress bar and
 * passes the "VIDEO_STREAMING_APP" object to showDetails, or shows a toast on a parse error or
 * HTTP failure. Each episode row's click listener keeps its own episode JSON and the show id for
 * playEpisode.
 */
package com.app.truefutv;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.item.ItemPlayer;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.HttpClientProvider;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A show's title, description and seasons with their episodes, fetched by the id in extra "Id".
 * A tapped episode plays in the player above them.
 */
public class ShowDetailsActivity extends PlayerHostActivity {

    private ProgressBar progressBar;
    private TextView tvTitle;
    private TextView tvDescription;
    private LinearLayout llSeasons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_details);
        progressBar = findViewById(R.id.progressBar);
        tvTitle = findViewById(R.id.tvShowTitle);
        tvDescription = findViewById(R.id.tvShowDescription);
        llSeasons = findViewById(R.id.llSeasons);
        // Must follow setContentView, since hostPlayer looks up playerContainer in the inflated
        // layout.
        hostPlayer(findViewById(R.id.lytShowDetails));

        String showId = getIntent().getStringExtra("Id");
        // The request body is the serialized API base object with "show_id" added, sent
        // Base64-encoded in "data".
        JsonObject jsObj = (JsonObject) new Gson().toJsonTree(new API());
        jsObj.addProperty("show_id", showId);
        RequestParams params = new RequestParams();
        params.put("data", API.toBase64(jsObj.toString()));
        HttpClientProvider.newClient().post(Constant.SHOW_DETAILS_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressBar.setVisibility(View.GONE);
                try {
                    // Any exception here, such as a body that is not JSON or lacks the key, goes
                    // to showError and leaves the title and seasons empty.
                    JSONObject show = new JSONObject(new String(responseBody)).getJSONObject("VIDEO_STREAMING_APP");
                    showDetails(showId, show);
                } catch (Exception e) {
                    showError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.GONE);
                showError();
            }
        });
    }

    private void showDetails(String showId, JSONObject show) {
        tvTitle.setText(show.optString("show_title"));
        tvDescription.setText(show.optString("show_info"));
        JSONArray seasons = show.optJSONArray("season_list");
        // The null check sits in the loop condition, so a missing season_list adds no rows at all.
        for (int i = 0; seasons != null && i < seasons.length(); i++) {
            JSONObject season = seasons.optJSONObject(i);
            JSONArray episodes = season.optJSONArray("episode_list");
            TextView row = new TextView(this);
            row.setTextColor(0xFFFFFFFF);
            row.setPadding(0, 12, 0, 12);
            // The season number falls back to position plus one, and the count to 0 without an
            // episode list; a third entry with no season_number and 8 episodes gives 3 and 8.
            row.setText(getString(R.string.show_details_season, season.optInt("season_number", i + 1),
                    episodes == null ? 0 : episodes.length()));
            llSeasons.addView(row);
            for (int j = 0; episodes != null && j < episodes.length(); j++) {
                JSONObject episode = episodes.optJSONObject(j);
                TextView episodeRow = new TextView(this);
                episodeRow.setTextColor(getResources().getColor(R.color.show_text_secondary, getTheme()));
                // The 24 px left padding indents episodes under their season header; padding
                // values here are pixels, not dp.
                episodeRow.setPadding(24, 12, 0, 12);
                episodeRow.setText(getString(R.string.show_details_episode, episode.optInt("episode_number", j + 1),
                        episode.optString("episode_title"), episode.optString("episode_duration")));
                // The lambda captures this row's episode object, so each row plays its own
                // episode.
                episodeRow.setOnClickListener(v -> playEpisode(showId, episode));
                llSeasons.addView(episodeRow);
            }
        }
    }

    private void playEpisode(String showId, JSONObject episode) {
        ItemPlayer itemPlayer = new ItemPlayer();
        itemPlayer.setDefaultUrl(episode.optString("episode_url"));
        // The key tells episodes apart, so episode id 42 gives "show_ep_42", while the content id
        // names the show.
        itemPlayer.setPlaybackKey("show_ep_" + episode.optString("episode_id"));
        itemPlayer.setPlaybackContentType("Shows");
        itemPlayer.setPlaybackContentId(showId);
        play(itemPlayer);
    }

    private void showError() {
        Toast.makeText(this, getString(R.string.something_went_try), Toast.LENGTH_SHORT).show();
    }
}
