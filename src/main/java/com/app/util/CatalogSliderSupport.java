/*
 * Drives the ViewPager2 carousel of a catalog tab. update refills the shared slides list from
 * "slider", or from the first five list items when that is missing or empty, then refreshes the
 * adapter and hides the slider when no slide is left. A main-looper Handler reposts autoScroll
 * every five seconds between onResume and onPause or onDestroyView. The adapter reads slides and
 * the last stored type on each bind and tap, and update touches views, so its calls belong on the
 * main thread.
 */
package com.app.util;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The hero carousel of a catalog tab (views lytSlider and vpCatalogSlider of the tab's layout). It
 * shows the reply's "slider" entries, or the first titles of the list when there are none, and
 * turns the page every few seconds while the tab is resumed.
 */
public class CatalogSliderSupport {

    /**
     * The cap applies only to slides taken from the list; every "slider" entry is used.
     */
    private static final int MAX_LIST_SLIDES = 5;
    private static final long AUTO_SCROLL_MS = 5000;

    private final Fragment host;
    private final View lytSlider;
    private final ViewPager2 pager;
    private final ArrayList<JSONObject> slides = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wraps to the first page, so with 3 slides page 2 moves to page 0; it reposts itself even
     * with fewer than two slides, so scrolling starts once update adds more.
     */
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (slides.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % slides.size(), true);
            }
            handler.postDelayed(this, AUTO_SCROLL_MS);
        }
    };
    /**
     * Used on tap when a slide has no slider_type of its own.
     */
    private String type = "";

    public CatalogSliderSupport(Fragment host, View root) {
        this.host = host;
        lytSlider = root.findViewById(R.id.lytSlider);
        pager = root.findViewById(R.id.vpCatalogSlider);
        pager.setAdapter(new SlideAdapter());
    }

    public void update(JSONObject root, JSONArray items, String type) {
        this.type = type;
        slides.clear();
        JSONArray source = root.optJSONArray("slider");
        boolean fromList = source == null || source.length() == 0;
        if (fromList) {
            source = items;
        }
        // With no "slider" and 12 list items 5 entries are read; with 3 items all 3.
        int max = fromList ? Math.min(MAX_LIST_SLIDES, source.length()) : source.length();
        for (int i = 0; i < max; i++) {
            JSONObject slide = source.optJSONObject(i);
            // Entries that are not objects or that carry a "status" key are left out, so fewer
            // than max slides can result.
            if (slide != null && !slide.has("status")) {
                slides.add(slide);
            }
        }
        pager.getAdapter().notifyDataSetChanged();
        lytSlider.setVisibility(slides.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void onResume() {
        // Removing first keeps a single pending chain even if onResume runs twice; two chains
        // would turn pages twice as often.
        handler.removeCallbacks(autoScroll);
        handler.postDelayed(autoScroll, AUTO_SCROLL_MS);
    }

    public void onPause() {
        handler.removeCallbacks(autoScroll);
    }

    public void onDestroyView() {
        handler.removeCallbacks(autoScroll);
        // Detaching the adapter when the tab's view is destroyed drops its references to the
        // holders and views.
        pager.setAdapter(null);
    }

    /**
     * Returns the first key whose trimmed value is neither empty nor the text "null", else "";
     * with slider_title "" and movie_title "X" it gives "X".
     */
    private static String first(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = json.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equals(value)) {
                return value;
            }
        }
        return "";
    }

    private class SlideAdapter extends RecyclerView.Adapter<SlideHolder> {

        @NonNull
        @Override
        public SlideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SlideHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_catalog_slide, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SlideHolder holder, int position) {
            JSONObject slide = slides.get(position);
            holder.tvTitle.setText(first(slide, "slider_title", "movie_title", "title"));
            ImageLoader.loadBanner(holder.ivImage, first(slide, "slider_image", "movie_image", "movie_poster"), R.drawable.place_holder_movie);
            holder.itemView.setOnClickListener(v -> {
                String id = first(slide, "slider_post_id", "movie_id", "id");
                String slideType = first(slide, "slider_type");
                // The slide's own slider_type wins over the tab's type; only "Movie" with a
                // non-empty id opens details, and other taps do nothing.
                if ("Movie".equals(slideType.isEmpty() ? type : slideType) && !id.isEmpty()) {
                    host.startActivity(new Intent(host.requireActivity(), MovieDetailsActivity.class).putExtra("Id", id));
                }
            });
        }

        @Override
        public int getItemCount() {
            return slides.size();
        }
    }

    private static class SlideHolder extends RecyclerView.ViewHolder {

        private final ImageView ivImage;
        private final TextView tvTitle;

        SlideHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivSlideImage);
            tvTitle = itemView.findViewById(R.id.tvSlideTitle);
        }
    }
}
