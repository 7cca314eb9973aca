/*
 * Binds a list of CatalogSubmenuItem labels to single-TextView rows and reports taps through
 * OnShortcutClickListener. Each row's tap handler captures the item bound at that moment and reads
 * the listener only when tapped, so a listener set after binding still receives clicks.
 */
package com.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.CatalogSubmenuItem;
import com.app.truefutv.R;

import java.util.ArrayList;

/** A horizontal strip of genre chips. Holds the caller's list by reference. */
public class GenreShortcutAdapter extends RecyclerView.Adapter<GenreShortcutAdapter.ShortcutHolder> {

    public interface OnShortcutClickListener {
        void onShortcutClick(CatalogSubmenuItem item);
    }

    private final Context context;
    private final ArrayList<CatalogSubmenuItem> items;
    private OnShortcutClickListener listener;

    public GenreShortcutAdapter(Context context, ArrayList<CatalogSubmenuItem> items) {
        this.context = context;
        // The list is not copied: after changing it, the caller must notify the adapter, or
        // getItemCount and the rows disagree.
        this.items = items;
    }

    public void setOnShortcutClickListener(OnShortcutClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ShortcutHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root of row_genre_shortcut is cast straight to TextView, so that layout's root must
        // be a TextView or this throws ClassCastException.
        return new ShortcutHolder((TextView) LayoutInflater.from(context).inflate(R.layout.row_genre_shortcut, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ShortcutHolder holder, int position) {
        CatalogSubmenuItem item = items.get(position);
        holder.label.setText(item.getLabel());
        // The item is captured here, not the position, so a tap reports the item this row showed
        // when it was last bound.
        holder.label.setOnClickListener(v -> {
            if (listener != null) {
                listener.onShortcutClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ShortcutHolder extends RecyclerView.ViewHolder {

        private final TextView label;

        ShortcutHolder(@NonNull TextView itemView) {
            super(itemView);
            label = itemView;
        }
    }
}
