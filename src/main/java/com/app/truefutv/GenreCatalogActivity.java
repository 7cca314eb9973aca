/*
 * Shows a three-column grid of one genre's titles and pages through them as the user scrolls.
 * onCreate reads the extras, picks shows or movies, wires the grid and requests page 1. getPage
 * posts the genre filter with the current page, and its handler appends parsed cards, records
 * whether more pages exist and clears the request flag. isLoadMore and isRequestRunning together
 * gate the scroll listener, so only one page request is in flight and none is sent once the server
 * reports no more.
 */
package com.app.truefutv;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.HomeAdapter;
import com.app.item.ItemHomeContent;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.EndlessRecyclerViewScrollListener;
import com.app.util.HttpClientProvider;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

/** The titles of one genre (extras "content_type", "genre_id", "title"), as the server lists them. */
public class GenreCatalogActivity extends AppCompatActivity {

    /**
     * Passed to the adapter and appended to by each page reply, which then calls
     * notifyDataSetChanged.
     */
    private final ArrayList<ItemHomeContent> items = new ArrayList<>();
    /**
     * True for shows or series. It selects the endpoint, the JSON key prefix and the card type.
     */
    private boolean shows;
    private boolean isLoadMore = false;
    private boolean isRequestRunning = false;
    /**
     * Starts at 1 and is raised before each further request, so the n-th request asks for page n.
     */
    private int pageIndex = 1;
    private HomeAdapter.CardAdapter adapter;
    private View progress;
    private View empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_catalog_grid);
        ((TextView) findViewById(R.id.tvCatalogTitle)).setText(getIntent().getStringExtra("title"));
        // String.valueOf turns a missing extra into the text "null", which then counts as movies,
        // so no null check is needed.
        String contentType = String.valueOf(getIntent().getStringExtra("content_type")).toLowerCase();
        // Example: "Shows" lowercases to "shows" and matches, as does "series". Anything else,
        // such as "movie", loads movies.
        shows = contentType.startsWith("show") || contentType.equals("series");
        RecyclerView recyclerView = findViewById(R.id.rvCatalog);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new HomeAdapter.CardAdapter(this, items);
        recyclerView.setAdapter(adapter);
        // The next page is asked for at the grid's end while the last reply said load_more.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (isLoadMore && !isRequestRunning) {
                    // The listener's own page argument is ignored; pageIndex is the value sent.
                    pageIndex++;
                    getPage();
                }
            }
        });
        progress = findViewById(R.id.pbCatalog);
        empty = findViewById(R.id.tvCatalogEmpty);
        // Only the first load shows the spinner; later pages load without it.
        progress.setVisibility(View.VISIBLE);
        getPage();
    }

    /** Sends the API fields with the genre filter as base64 in "data", and the page as a plain parameter. */
    private void getPage() {
        JsonObject jsObj = (JsonObject) new Gson().toJsonTree(new API());
        jsObj.addProperty("filter", "genre");
        jsObj.addProperty("genre_id", getIntent().getStringExtra("genre_id"));
        RequestParams params = new RequestParams();
        params.put("data", API.toBase64(jsObj.toString()));
        params.put("page", pageIndex);
        // Set before the post so a scroll during the request cannot start a second one. onDone
        // clears it on both success and failure.
        isRequestRunning = true;
        HttpClientProvider.newClient().post(shows ? Constant.SHOWS_URL : Constant.MOVIES_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Cleared first so a reply that fails to parse stops further paging.
                isLoadMore = false;
                try {
                    JSONObject root = new JSONObject(new String(responseBody));
                    JSONArray array = root.getJSONArray("VIDEO_STREAMING_APP");
                    // Example: for shows the id is read from "show_id", for movies from
                    // "movie_id".
                    String prefix = shows ? "show_" : "movie_";
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        ItemHomeContent item = new ItemHomeContent();
                        item.setVideoId(obj.optString(prefix + "id"));
                        item.setVideoType(shows ? "Shows" : "Movie");
                        item.setVideoTitle(obj.optString(prefix + "title"));
                        item.setVideoImage(obj.optString(prefix + "poster"));
                        item.setCardStyle("poster");
                        // Only an access value of "Paid", in any letter case, marks the card
                        // premium.
                        item.setPremium("Paid".equalsIgnoreCase(obj.optString(prefix + "access")));
                        items.add(item);
                    }
                    // A missing load_more reads as false, which ends paging.
                    isLoadMore = root.optBoolean("load_more");
                } catch (Exception e) {
                    // Drops everything loaded so far, earlier pages included, so the empty view
                    // shows.
                    items.clear();
                }
                adapter.notifyDataSetChanged();
                onDone();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Leaves the items and isLoadMore unchanged; only the request flag and the views
                // are reset.
                onDone();
            }

            private void onDone() {
                isRequestRunning = false;
                progress.setVisibility(View.GONE);
                // The empty message shows only when no item is loaded at all, not when a later
                // page adds nothing.
                empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }
}
