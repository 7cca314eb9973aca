/*
 * Drives a vertical list of sections, each with its own horizontal CardAdapter, and routes card
 * and slider taps to detail screens through the static openContent. Each bind builds a fresh
 * CardAdapter for the section's contents. CardAdapter sizes every card from its style before it
 * loads the image. Header taps report the section's adapter position to an RvOnClickListener,
 * while card taps never reach a listener.
 */
package com.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemHome;
import com.app.item.ItemHomeContent;
import com.app.truefutv.MainActivity;
import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.R;
import com.app.truefutv.ShowDetailsActivity;
import com.app.util.ImageLoader;
import com.app.util.RvOnClickListener;
import com.app.util.TopNavigationComponent;

import java.util.ArrayList;

/**
 * Section rows: a header (a tap goes to the listener, when one is set) over a horizontal row of
 * cards. A card opens its title itself. Holds the caller's list by reference.
 */
public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.SectionHolder> {

    private final Context context;
    private final ArrayList<ItemHome> homeList;
    /**
     * When this is null, tvSeeAll is hidden and header taps do nothing; it is read both at bind
     * time and at tap time.
     */
    private RvOnClickListener headerClickListener;

    public HomeAdapter(Context context, ArrayList<ItemHome> homeList) {
        this.context = context;
        this.homeList = homeList;
    }

    public void setOnItemClickListener(RvOnClickListener listener) {
        this.headerClickListener = listener;
    }

    /**
     * A movie opens MovieDetailsActivity and a show ShowDetailsActivity, each with extra "Id"; a
     * live channel switches to the Channels tab. Sports have no details screen here.
     */
    public static void openContent(Context context, String videoType, String videoId) {
        Class<?> target;
        // The type is trimmed and lower-cased before matching, and null becomes "". So " Shows "
        // opens ShowDetailsActivity, while null, "", "Movie" or any unknown type falls to the
        // default and opens MovieDetailsActivity.
        switch (videoType == null ? "" : videoType.trim().toLowerCase()) {
            case "shows":
            case "show":
            case "series":
                target = ShowDetailsActivity.class;
                break;
            case "livetv":
            case "live_tv":
            case "tv":
                // A live type does nothing when the context is not a MainActivity, and no id is
                // passed on to the tab.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).navigateToTopTab(TopNavigationComponent.Tab.CHANNELS);
                }
                return;
            case "sports":
            case "sport":
                return;
            default:
                target = MovieDetailsActivity.class;
        }
        // Only the show and default cases reach here; the id is passed on unchanged.
        context.startActivity(new Intent(context, target).putExtra("Id", videoId));
    }

    @NonNull
    @Override
    public SectionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SectionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_section, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SectionHolder holder, int position) {
        ItemHome itemHome = homeList.get(position);
        holder.tvTitle.setText(itemHome.getHomeTitle());
        // Without a listener a header tap would do nothing, so the label that invites it is
        // hidden.
        holder.tvSeeAll.setVisibility(headerClickListener == null ? View.GONE : View.VISIBLE);
        holder.header.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at bind, so it follows moves;
            // a tap during a pending change (NO_POSITION) is ignored.
            int adapterPosition = holder.getBindingAdapterPosition();
            if (headerClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                headerClickListener.onItemClick(adapterPosition);
            }
        });
        // A new CardAdapter is made on every bind, so a recycled row never shows the previous
        // section's cards. The adapter's own context goes in, which openContent later tests for
        // MainActivity.
        holder.rvContent.setAdapter(new CardAdapter(context, itemHome.getItemHomeContents()));
    }

    @Override
    public int getItemCount() {
        return homeList.size();
    }

    static class SectionHolder extends RecyclerView.ViewHolder {

        private final View header;
        private final TextView tvTitle;
        private final TextView tvSeeAll;
        private final RecyclerView rvContent;

        SectionHolder(@NonNull View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.lytHomeHeader);
            tvTitle = itemView.findViewById(R.id.tvHomeTitle);
            tvSeeAll = itemView.findViewById(R.id.tvHomeSeeAll);
            rvContent = itemView.findViewById(R.id.rvHomeContent);
            // Each holder gets its horizontal layout manager once, at creation; rebinding only
            // swaps the adapter.
            rvContent.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
            // Nested scrolling is turned off so the inner row does not take part in the enclosing
            // list's nested scrolling.
            rvContent.setNestedScrollingEnabled(false);
        }
    }

    /**
     * The cards of one section, also the grid of the section and genre lists: a poster (2:3) or
     * banner (16:9) image, badge, title, meta and progress. Holds the caller's list by reference.
     */
    public static class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardHolder> {

        private final Context context;
        private final ArrayList<ItemHomeContent> items;

        public CardAdapter(Context context, ArrayList<ItemHomeContent> items) {
            this.context = context;
            // A null list becomes an empty one, so a section without contents shows no cards
            // instead of failing in getItemCount.
            this.items = items == null ? new ArrayList<>() : items;
        }

        @NonNull
        @Override
        public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_card, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CardHolder holder, int position) {
            ItemHomeContent item = items.get(position);
            // Only "banner", in any case, picks the banner style; null or any other value gives a
            // poster.
            boolean banner = "banner".equalsIgnoreCase(item.getCardStyle());
            float density = context.getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            // Sizes are in dp, scaled by screen density and rounded: a poster is 120 by 180 (2:3)
            // and a banner 240 by 135 (16:9). At density 2.0 a poster card is 240 px wide with a
            // 360 px image.
            params.width = Math.round((banner ? 240 : 120) * density);
            holder.itemView.setLayoutParams(params);
            ViewGroup.LayoutParams imageParams = holder.ivImage.getLayoutParams();
            imageParams.height = Math.round((banner ? 135 : 180) * density);
            holder.ivImage.setLayoutParams(imageParams);
            if (banner) {
                ImageLoader.loadBanner(holder.ivImage, item.getVideoImage(), R.drawable.default_video_artwork);
            } else {
                ImageLoader.loadPoster(holder.ivImage, item.getVideoImage(), R.drawable.place_holder_movie);
            }
            holder.tvTitle.setText(item.getVideoTitle());
            holder.tvMeta.setText(item.getVideoMeta());
            holder.tvMeta.setVisibility(TextUtils.isEmpty(item.getVideoMeta()) ? View.GONE : View.VISIBLE);
            // The premium label takes precedence over the item's own badge; when both are empty
            // the badge view is hidden.
            String badge = item.isPremium() ? context.getString(R.string.home_premium) : item.getVideoBadge();
            holder.tvBadge.setText(badge);
            holder.tvBadge.setVisibility(TextUtils.isEmpty(badge) ? View.GONE : View.VISIBLE);
            holder.pbProgress.setProgress(item.getWatchProgress());
            // Progress above 0 shows the bar; 0 or less hides it.
            holder.pbProgress.setVisibility(item.getWatchProgress() > 0 ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(v -> openContent(context, item.getVideoType(), item.getVideoId()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class CardHolder extends RecyclerView.ViewHolder {

            private final ImageView ivImage;
            private final TextView tvBadge;
            private final TextView tvTitle;
            private final TextView tvMeta;
            private final ProgressBar pbProgress;

            CardHolder(@NonNull View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.ivCardImage);
                tvBadge = itemView.findViewById(R.id.tvCardBadge);
                tvTitle = itemView.findViewById(R.id.tvCardTitle);
                tvMeta = itemView.findViewById(R.id.tvCardMeta);
                pbProgress = itemView.findViewById(R.id.pbCardProgress);
            }
        }
    }
}
