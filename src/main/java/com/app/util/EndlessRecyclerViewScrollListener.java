/*
 * Compares item counts across scroll callbacks to fire onLoadMore with a rising page number.
 * loading starts true, so nothing fires before a first non-zero count is seen; each growth in
 * count clears loading, and reaching the last position sets it again and advances the page.
 */
package com.app.util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once the last position (the loading footer) comes into view, and not again
 * until the item count has grown.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private final GridLayoutManager layoutManager;
    private int currentPage = 1;
    private int previousTotal = 0;
    private boolean loading = true;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // A shrunken count, as after clearing the list, lowers the baseline so the next growth is
        // noticed; the page number is not reset.
        if (total < previousTotal) {
            previousTotal = total;
        }
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // From the start, 20 items with last visible position 19 call onLoadMore(2, 20); the next
        // call waits until the count passes 20.
        if (!loading && layoutManager.findLastVisibleItemPosition() >= total - 1) {
            loading = true;
            currentPage++;
            onLoadMore(currentPage, total);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
