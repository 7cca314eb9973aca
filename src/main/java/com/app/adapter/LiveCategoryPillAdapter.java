/*
 * Shows category pills from the adapter's own copy of the list. The pill at selectedIndex gets the
 * primary color and white text, the rest the card background and secondary text. A tap only
 * reports the pill and its position; the highlight moves when the caller then calls
 * setSelectedIndex, which redraws just the old and new pills.
 */
package com.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.LiveCategoryItem;
import com.app.truefutv.R;

import java.util.ArrayList;

/**
 * The category pills of the Channels tab. The selected pill is highlighted.
 */
public class LiveCategoryPillAdapter extends RecyclerView.Adapter<LiveCategoryPillAdapter.PillHolder> {

    public interface OnCategoryClickListener {
        void onCategoryClick(LiveCategoryItem item, int position);
    }

    private final ArrayList<LiveCategoryItem> items = new ArrayList<>();
    private OnCategoryClickListener onCategoryClickListener;
    /**
     * An index, not an item, so it survives setItems and then marks whatever pill sits at that
     * position in the new list.
     */
    private int selectedIndex = 0;

    @NonNull
    @Override
    public PillHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_live_category_pill, parent, false);
        return new PillHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PillHolder holder, int position) {
        LiveCategoryItem item = items.get(position);
        boolean selected = position == selectedIndex;
        holder.tvName.setText(item.getCategoryName());
        holder.tvName.setSelected(selected);
        holder.tvName.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                selected ? R.color.hbo_primary : R.color.live_card_bg));
        holder.tvName.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                selected ? R.color.white : R.color.live_text_secondary));
        holder.itemView.setOnClickListener(v -> {
            int clicked = holder.getBindingAdapterPosition();
            if (onCategoryClickListener != null && clicked != RecyclerView.NO_POSITION) {
                // The item is looked up at tap time from the current position, so after setItems
                // it comes from the new list.
                onCategoryClickListener.onCategoryClick(items.get(clicked), clicked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // The list is copied, since callers pass their own list and refill it later
    public void setItems(ArrayList<LiveCategoryItem> categories) {
        items.clear();
        if (categories != null) {
            items.addAll(categories);
        }
        // The whole list is redrawn, since the old and new lists may differ in length and content.
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        int previous = selectedIndex;
        selectedIndex = index;
        // Only the two affected pills rebind: moving from 0 to 3 notifies positions 0 and 3, and
        // choosing the current index notifies it twice.
        notifyItemChanged(previous);
        notifyItemChanged(index);
    }

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.onCategoryClickListener = listener;
    }

    static class PillHolder extends RecyclerView.ViewHolder {
        final TextView tvName;

        PillHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvCategoryName);
        }
    }
}
