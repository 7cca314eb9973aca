/*
 * Binds a list of ItemMovie posters, each row paired with a rank number derived from its position
 * and an overflow button. Row taps and overflow taps go to two separate listeners, each reading
 * the position when tapped. The overflow listener also receives the tapped button view.
 */
package com.app.adapter;

import android.content.Context;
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

/** The Top 10 row: each poster beside its rank, 1 to 10, with the overflow button. */
public class MovieTop10Adapter extends RecyclerView.Adapter<MovieTop10Adapter.RankHolder> {

    private final Context context;
    private final ArrayList<ItemMovie> items;
    private RvOnClickListener itemClickListener;
    private MoviePosterAdapter.OnOverflowClickListener overflowClickListener;

    public MovieTop10Adapter(Context context, ArrayList<ItemMovie> items) {
        this.context = context;
        // Kept by reference, so the caller must notify the adapter after changing the list.
        this.items = items;
    }

    @NonNull
    @Override
    public RankHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RankHolder(LayoutInflater.from(context).inflate(R.layout.row_movie_top10, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RankHolder holder, int position) {
        // The rank is position + 1, so position 0 shows "1" and position 9 shows "10"; the order
        // of the list as passed is the ranking.
        holder.tvRank.setText(String.valueOf(position + 1));
        // Only the poster comes from the movie; the rank does not depend on any movie field.
        ImageLoader.loadPoster(holder.imagePoster, items.get(position).getMovieImage(), R.drawable.place_holder_movie);
        holder.itemView.setOnClickListener(v -> {
            int adapterPosition = holder.getBindingAdapterPosition();
            if (itemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(adapterPosition);
            }
        });
        // Both listeners are read at tap time, so setting them after binding works, and taps
        // during a pending update (NO_POSITION) are dropped.
        holder.ivMore.setOnClickListener(v -> {
            int adapterPosition = holder.getBindingAdapterPosition();
            if (overflowClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                overflowClickListener.onOverflowClick(v, adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(RvOnClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnOverflowClickListener(MoviePosterAdapter.OnOverflowClickListener listener) {
        this.overflowClickListener = listener;
    }

    static class RankHolder extends RecyclerView.ViewHolder {

        private final TextView tvRank;
        private final ImageView imagePoster;
        private final ImageView ivMore;

        RankHolder(@NonNull View itemView) {
            super(itemView);
            tvRank = itemView.findViewById(R.id.tvRank);
            imagePoster = itemView.findViewById(R.id.imagePoster);
            ivMore = itemView.findViewById(R.id.ivMore);
        }
    }
}
