/*
 * Fetches one movie's details, fills the title and description views and hands a built ItemPlayer
 * to the player host. onCreate sets the layout and calls hostPlayer on the details container
 * before the request starts. The reply then goes through showMovie, which fills the texts, builds
 * the URLs, variants and subtitles, sets the progress keys and finally calls play.
 */
package com.app.truefutv;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.app.item.ItemPlayer;
import com.app.item.ItemSubTitle;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.HttpClientProvider;
import com.app.util.StreamVariantUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

/** A movie's title and description with its player. The movie id comes in the extra "Id". */
public class MovieDetailsActivity extends PlayerHostActivity {
    private TextView txtMovieTitle;
    private TextView txtMovieDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details);
        txtMovieTitle = findViewById(R.id.txtMovieTitle);
        txtMovieDescription = findViewById(R.id.txtMovieDescription);
        hostPlayer(findViewById(R.id.lytMovieDetails));
        loadMovie(getIntent().getStringExtra("Id"));
    }

    private void loadMovie(String movieId) {
        // The API object's fields plus movie_id are encoded with API.toBase64 into the single
        // "data" parameter.
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        json.addProperty("movie_id", movieId);
        RequestParams params = new RequestParams();
        params.put("data", API.toBase64(json.toString()));
        HttpClientProvider.newClient().post(Constant.MOVIE_DETAILS_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject movie = new JSONObject(new String(responseBody)).getJSONObject("VIDEO_STREAMING_APP");
                    // A reply that arrives after the screen has started finishing is dropped, so
                    // no views are filled and no player is started then.
                    if (!isFinishing()) {
                        showMovie(movieId, movie);
                    }
                } catch (JSONException e) {
                    // A body that is not JSON or lacks the VIDEO_STREAMING_APP object ends here
                    // with a short message, and the screen stays empty.
                    Toast.makeText(MovieDetailsActivity.this, getString(R.string.something_went_try), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(MovieDetailsActivity.this, getString(R.string.something_went_try), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showMovie(String movieId, JSONObject movie) {
        txtMovieTitle.setText(movie.optString("movie_title"));
        txtMovieDescription.setText(movie.optString("description"));

        ItemPlayer itemPlayer = new ItemPlayer();
        // optString gives "" for a missing movie_url. ItemPlayer then leaves that empty URL out of
        // the candidates and offers no AUTO quality for it.
        itemPlayer.setDefaultUrl(movie.optString("movie_url"));
        // Runs after setDefaultUrl and before play, so both the default URL and the variants are
        // in place when the player gets the item.
        StreamVariantUtil.parseInto(itemPlayer, movie);
        ArrayList<ItemSubTitle> subTitles = new ArrayList<>();
        JSONArray subtitles = movie.optJSONArray("subtitles");
        // A missing subtitles array leaves the list empty, and entries that are not objects are
        // skipped.
        for (int i = 0; subtitles != null && i < subtitles.length(); i++) {
            JSONObject subtitle = subtitles.optJSONObject(i);
            if (subtitle != null) {
                subTitles.add(new ItemSubTitle(subtitle.optString("id"), subtitle.optString("language"),
                        subtitle.optString("url")));
            }
        }
        itemPlayer.setSubTitles(subTitles);
        // Example: movie id 42 gives the key "movie_42".
        itemPlayer.setPlaybackKey("movie_" + movieId);
        itemPlayer.setPlaybackContentType("Movie");
        itemPlayer.setPlaybackContentId(movieId);
        // Called last so the player receives the item with every field set.
        play(itemPlayer);
    }
}
