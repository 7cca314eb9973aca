/*
 * Lists ItemShow posters and appends a footer row at position items.size() while showFooter is
 * true. getItemViewType tells the footer apart by position alone, and onBindViewHolder leaves the
 * footer unbound. hideFooter removes the footer once, and nothing adds it back.
 */
package com.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemShow;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.app.util.RvOnClickListener;

import java.util.ArrayList;

/**
 * Show posters followed by one full-width loading footer (view type 0) while more pages may come.
 * Holds the caller's list by reference.
 */
public class ShowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_LOADING = 0;
    private static final int VIEW_ITEM = 1;

    private final ArrayList<ItemShow> items;
    private boolean showFooter = true;
    private RvOnClickListener clickListener;

    public ShowAdapter(Context context, ArrayList<ItemShow> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the list's end is the footer: with 20 shows, positions 0 to 19
        // are items and 20 is the footer.
        return position < items.size() ? VIEW_ITEM : VIEW_LOADING;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_LOADING ? R.layout.row_show_loading : R.layout.row_show_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // ViewHolder is abstract, so an empty anonymous subclass is made, and the poster view is
        // found again on each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_LOADING) {
            return;
        }
        ItemShow item = items.get(position);
        ImageView poster = holder.itemView.findViewById(R.id.imagePoster);
        poster.setContentDescription(item.getShowName());
        ImageLoader.loadPoster(poster, item.getShowImage(), R.drawable.place_holder_show);
        holder.itemView.setOnClickListener(v -> {
            int adapterPosition = holder.getBindingAdapterPosition();
            if (clickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The footer adds one row: 20 shows give 21 rows while it is shown and 20 after
        // hideFooter.
        return items.size() + (showFooter ? 1 : 0);
    }

    /** Removes the loading footer. */
    public void hideFooter() {
        // The flag makes repeat calls do nothing, so the removal is notified only once.
        if (showFooter) {
            showFooter = false;
            // The footer sat at index items.size(), just after the last show, so that is the
            // position reported as removed.
            notifyItemRemoved(items.size());
        }
    }

    public void setOnItemClickListener(RvOnClickListener listener) {
        this.clickListener = listener;
    }
}
