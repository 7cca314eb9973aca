/*
 * Rebuilds one home section's full list from the JSON payload stored in MyApplication and shows it
 * in a three-column grid of CardAdapter cards. The empty view shows when nothing was read.
 * onCreateView reads the arguments and readSection parses the matching array into ItemHomeContent.
 * first picks each field from the first key that has a non-empty value.
 */
package com.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.HomeAdapter;
import com.app.item.ItemHomeContent;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * All items of one home section (args "Id", "Type"), read from the home payload the Home screen
 * last showed. The built-in sections have Id "-1" and are told apart by Type.
 */
public class HomeContentMoreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_catalog_grid, container, false);
        rootView.findViewById(R.id.tvCatalogTitle).setVisibility(View.GONE);
        String type = requireArguments().getString("Type", "");
        ArrayList<ItemHomeContent> items = readSection(requireArguments().getString("Id", ""), type);
        RecyclerView recyclerView = rootView.findViewById(R.id.rvCatalog);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // The host activity is passed as the context, so a live card can switch tabs through
        // openContent when the host is MainActivity.
        recyclerView.setAdapter(new HomeAdapter.CardAdapter(requireActivity(), items));
        rootView.findViewById(R.id.tvCatalogEmpty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        return rootView;
    }

    private ArrayList<ItemHomeContent> readSection(String id, String type) {
        ArrayList<ItemHomeContent> items = new ArrayList<>();
        try {
            // getJSONObject throws when "VIDEO_STREAMING_APP" is missing; that lands in the catch
            // and yields an empty list.
            JSONObject home = new JSONObject(MyApplication.getInstance().getHomePayload()).getJSONObject("VIDEO_STREAMING_APP");
            JSONArray array = null;
            if ("-1".equals(id)) {
                // For Id "-1", Type "Recent" reads recently_watched, "Shows" reads
                // upcoming_series, and any other type, "" included, reads upcoming_movies.
                array = home.optJSONArray("Recent".equals(type) ? "recently_watched"
                        : "Shows".equals(type) ? "upcoming_series" : "upcoming_movies");
            } else {
                JSONArray sections = home.optJSONArray("home_sections");
                // The loop does not stop at a match, so if several sections share an id, the last
                // one's content is used.
                for (int i = 0; sections != null && i < sections.length(); i++) {
                    if (id.equals(sections.getJSONObject(i).optString("home_id"))) {
                        array = sections.getJSONObject(i).optJSONArray("home_content");
                    }
                }
            }
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                ItemHomeContent item = new ItemHomeContent();
                item.setVideoId(first(obj, "video_id", "movie_id", "show_id"));
                // A card without its own video_type falls back to the section's Type argument.
                item.setVideoType(obj.optString("video_type", type));
                item.setVideoTitle(first(obj, "video_title", "movie_title", "show_title"));
                item.setVideoImage(first(obj, "movie_poster", "show_poster", "video_image", "sport_image", "tv_logo"));
                item.setCardStyle("poster");
                // The card is premium when the first non-empty access field equals "Paid" in any
                // case.
                item.setPremium("Paid".equalsIgnoreCase(first(obj, "video_access", "movie_access", "show_access")));
                items.add(item);
            }
        } catch (JSONException e) {
            // A parse error partway through drops the items read so far, so the grid shows the
            // empty view rather than a partial list.
            items.clear();
        }
        return items;
    }

    private static String first(JSONObject obj, String... keys) {
        for (String key : keys) {
            // Keys are tried in the order given, so an object with only show_id gets that value as
            // its id.
            if (!obj.optString(key).isEmpty()) {
                return obj.optString(key);
            }
        }
        return "";
    }
}
