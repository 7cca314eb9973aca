package com.app.truefutv;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

/** A show's title, description and seasons, fetched by the id in extra "Id". */
public class ShowDetailsActivity extends AppCompatActivity {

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

        JsonObject jsObj = (JsonObject) new Gson().toJsonTree(new API());
        jsObj.addProperty("show_id", getIntent().getStringExtra("Id"));
        RequestParams params = new RequestParams();
        params.put("data", API.toBase64(jsObj.toString()));
        HttpClientProvider.newClient().post(Constant.SHOW_DETAILS_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject show = new JSONObject(new String(responseBody)).getJSONObject("VIDEO_STREAMING_APP");
                    showDetails(show);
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

    private void showDetails(JSONObject show) {
        tvTitle.setText(show.optString("show_title"));
        tvDescription.setText(show.optString("show_info"));
        JSONArray seasons = show.optJSONArray("season_list");
        for (int i = 0; seasons != null && i < seasons.length(); i++) {
            JSONObject season = seasons.optJSONObject(i);
            JSONArray episodes = season.optJSONArray("episode_list");
            TextView row = new TextView(this);
            row.setTextColor(0xFFFFFFFF);
            row.setPadding(0, 12, 0, 12);
            row.setText(getString(R.string.show_details_season, season.optInt("season_number", i + 1),
                    episodes == null ? 0 : episodes.length()));
            llSeasons.addView(row);
        }
    }

    private void showError() {
        Toast.makeText(this, getString(R.string.something_went_try), Toast.LENGTH_SHORT).show();
    }
}
