/*
 * Shows a poster image for each movie using a layout chosen by the caller. Clicks on the card or
 * its overflow icon are reported as positions read at tap time, not at bind time. The caller's
 * list is stored without copying, so changes the caller makes appear after the caller notifies the
 * adapter. Each optional view is checked for null, so one adapter works with layouts that omit a
 * logo, tag, fallback title or overflow icon.
 */
package com.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemMovie;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.app.util.RvOnClickListener;

import java.util.ArrayList;

public class MoviePosterAdapter extends RecyclerView.Adapter<MoviePosterAdapter.PosterHolder> {

    private final ArrayList<ItemMovie> items;
    private final int itemLayout;
    private final boolean showTag;
    private final boolean showLogo;
    private RvOnClickListener itemClickListener;
    private OnOverflowClickListener overflowClickListener;

    public interface OnOverflowClickListener {
        void onOverflowClick(View anchor, int position);
    }

    public MoviePosterAdapter(ArrayList<ItemMovie> items, int itemLayout, boolean showTag, boolean showLogo) {
        // A null list becomes a new empty list; otherwise the caller's own instance is kept.
        this.items = items == null ? new ArrayList<>() : items;
        this.itemLayout = itemLayout;
        this.showTag = showTag;
        this.showLogo = showLogo;
    }

    public MoviePosterAdapter(ArrayList<ItemMovie> items, int itemLayout, boolean showTag) {
        this(items, itemLayout, showTag, false);
    }

    @NonNull
    @Override
    public PosterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new PosterHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PosterHolder holder, int position) {
        ItemMovie item = items.get(position);
        ImageLoader.loadPoster(holder.imagePoster, item.getMovieImage(), R.drawable.place_holder_movie);

        // Logo and fallback title are always hidden
        if (holder.ivLogo != null) {
            holder.ivLogo.setVisibility(View.GONE);
            holder.ivLogo.setImageDrawable(null);
        }
        if (holder.tvTitleFallback != null) {
            holder.tvTitleFallback.setVisibility(View.GONE);
            holder.tvTitleFallback.setText(null);
        }

        if (holder.tvTag != null) {
            // The tag shows only on the first four positions, and only when showTag is set.
            holder.tvTag.setVisibility(showTag && position < 4 ? View.VISIBLE : View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                // The position is read when the tap happens, so it reflects inserts or removals
                // after binding; NO_POSITION is skipped while the holder is detached or pending an
                // update.
                int adapterPosition = holder.getBindingAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(adapterPosition);
                }
            }
        });

        if (holder.ivMore != null) {
            holder.ivMore.setOnClickListener(v -> {
                if (overflowClickListener != null) {
                    int adapterPosition = holder.getBindingAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        // The tapped icon is passed as the anchor so the caller can attach a popup
                        // to it.
                        overflowClickListener.onOverflowClick(v, adapterPosition);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(RvOnClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnOverflowClickListener(OnOverflowClickListener listener) {
        this.overflowClickListener = listener;
    }

    /**
     * Any field other than imagePoster may be null, depending on whether the inflated layout
     * contains that id.
     */
    static class PosterHolder extends RecyclerView.ViewHolder {

        private final ImageView imagePoster;
        private final ImageView ivMore;
        private final ImageView ivLogo;
        private final TextView tvTag;
        private final TextView tvTitleFallback;

        PosterHolder(@NonNull View itemView) {
            super(itemView);
            imagePoster = itemView.findViewById(R.id.imagePoster);
            ivMore = itemView.findViewById(R.id.ivMore);
            ivLogo = itemView.findViewById(R.id.ivLogo);
            tvTag = itemView.findViewById(R.id.tvTag);
            tvTitleFallback = itemView.findViewById(R.id.tvTitleFallback);
        }
    }
}
