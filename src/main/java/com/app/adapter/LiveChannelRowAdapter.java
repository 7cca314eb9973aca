/*
 * Renders live TV channels as cards and keeps them in sync with changing schedule data. setItems
 * diffs the new list against a snapshot of the old one by channel id. When only schedule fields
 * changed, it sends a timing payload so just the program title and metadata are rebound. Otherwise
 * the whole card is rebound. setActiveChannelId restyles only the previous and the new highlighted
 * card, and notifyTimingUpdated lets callers refresh timing fields for a range. Entrance animation
 * state is shared across binds and is reset only when a non-empty list replaces an empty one.
 */
package com.app.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.LiveChannelItem;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveChannelRowAdapter extends RecyclerView.Adapter<LiveChannelRowAdapter.ChannelHolder> {

    /**
     * Compared with equals against the payload list, so any equal string sent as a payload also
     * triggers the partial timing rebind.
     */
    private static final Object PAYLOAD_TIMING = "time";

    /**
     * Callbacks for card taps; only onChannelClick is invoked by this adapter's bind code.
     */
    public interface OnChannelActionListener {
        void onChannelClick(LiveChannelItem item);
        void onWatchNowClick(LiveChannelItem item);
    }

    /**
     * Owned copy of the caller's list, replaced wholesale by setItems so later changes to the
     * caller's list do not leak in.
     */
    private final ArrayList<LiveChannelItem> items = new ArrayList<>();
    private OnChannelActionListener onChannelActionListener;
    /**
     * Empty string means no card is highlighted; null input is normalized to this value.
     */
    private String activeChannelId = "";
    /**
     * Highest position already animated, so scrolling back or rebinding does not replay the
     * entrance effect.
     */
    private int lastAnimatedPosition = -1;
    private boolean entranceAnimationEnabled = true;

    public LiveChannelRowAdapter() {
        // Stable ids come from getItemId, which hashes the channel id, so RecyclerView can match
        // cards across updates.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public ChannelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_live_channel_item, parent, false);
        return new ChannelHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelHolder holder, int position) {
        bind(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelHolder holder, int position, @NonNull List<Object> payloads) {
        // A timing payload rebinds only the title and schedule metadata, leaving the logo, header,
        // highlight styling, click listener and animation as set by the last full bind.
        if (!payloads.isEmpty() && payloads.contains(PAYLOAD_TIMING)) {
            LiveChannelItem item = items.get(position);
            holder.tvProgramTitle.setText(resolveProgramTitle(item));
            bindProgramMeta(holder, item);
            return;
        }
        bind(holder, position);
    }

    /**
     * Full bind of every card element: header, title, metadata, logo, highlight styling, click
     * listener and entrance animation.
     */
    private void bind(ChannelHolder holder, int position) {
        LiveChannelItem item = items.get(position);
        bindChannelHeader(holder, item);
        holder.tvProgramTitle.setText(resolveProgramTitle(item));
        bindProgramMeta(holder, item);
        bindLogo(holder, item);
        // An empty active id never matches, so a channel with an empty id is never highlighted.
        boolean isActive = !TextUtils.isEmpty(activeChannelId) && activeChannelId.equals(item.getChannelId());
        holder.cardChannel.setStrokeWidth(isActive ? 2 : 1);
        holder.cardChannel.setStrokeColor(ContextCompat.getColor(holder.itemView.getContext(),
                isActive ? R.color.hbo_primary : R.color.live_card_border));
        // Elevation is given in dp and converted to pixels; for example, at density 2.0, 8dp
        // becomes 16px.
        holder.cardChannel.setCardElevation(isActive ? dp(holder.itemView, 8) : 0f);
        holder.cardChannel.setCardBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                isActive ? R.color.live_player_card_bg : R.color.live_card_bg));

        // The lambda captures the item from this full bind, and timing-only rebinds do not replace
        // it.
        holder.itemView.setOnClickListener(v -> {
            OnChannelActionListener listener = onChannelActionListener;
            if (listener != null) {
                listener.onChannelClick(item);
            }
        });
        applyEntranceAnimation(holder, position);
    }

    private void bindChannelHeader(ChannelHolder holder, LiveChannelItem item) {
        holder.tvChannelName.setText(item.getChannelName());

        // Falls back to a generic string resource when the category is empty, so the subtitle line
        // never shows blank.
        String subtitle = item.getCategoryName();
        if (TextUtils.isEmpty(subtitle)) {
            subtitle = holder.itemView.getContext().getString(R.string.live_channels_subtitle_fallback);
        }
        holder.tvChannelSubtitle.setText(subtitle);
    }

    private void bindProgramMeta(ChannelHolder holder, LiveChannelItem item) {
        holder.tvLiveBadge.setVisibility(item.isLiveNow() ? View.VISIBLE : View.GONE);

        // Without a schedule window the progress bar is reset to 0, so a recycled holder does not
        // keep another channel's progress.
        if (item.hasScheduleWindow()) {
            holder.progressProgram.setProgress(item.getProgressPercent());
            holder.tvProgramWindow.setText(item.getScheduleWindowText());
        } else {
            holder.progressProgram.setProgress(0);
            holder.tvProgramWindow.setText(
                    holder.itemView.getContext().getString(R.string.live_channels_window_unknown)
            );
        }

        String contentRating = resolveContentRating(item.getContentRating());
        if (TextUtils.isEmpty(contentRating)) {
            holder.tvContentRating.setVisibility(View.GONE);
        } else {
            holder.tvContentRating.setVisibility(View.VISIBLE);
            holder.tvContentRating.setText(contentRating);
        }

        if (TextUtils.isEmpty(item.getNextProgramTitle())) {
            holder.tvNextProgram.setVisibility(View.GONE);
        } else {
            holder.tvNextProgram.setVisibility(View.VISIBLE);
            holder.tvNextProgram.setText(
                    holder.itemView.getContext().getString(
                            R.string.live_channels_next_program,
                            item.getNextProgramTitle()
                    )
            );
        }

    }

    /**
     * Prefers the current program title and falls back to the channel name, returning an empty
     * string when both are empty.
     */
    private String resolveProgramTitle(LiveChannelItem item) {
        if (!TextUtils.isEmpty(item.getCurrentProgramTitle())) {
            return item.getCurrentProgramTitle();
        }
        if (!TextUtils.isEmpty(item.getChannelName())) {
            return item.getChannelName();
        }
        return "";
    }

    @NonNull
    private String resolveContentRating(@Nullable String rawRating) {
        if (TextUtils.isEmpty(rawRating)) {
            return "";
        }

        String normalized = rawRating.trim();
        if (normalized.isEmpty()) {
            return "";
        }

        int separator = Math.max(normalized.lastIndexOf(':'), normalized.lastIndexOf('-'));
        // The separator must not be the last character; otherwise the full trimmed text is kept.
        if (separator >= 0 && separator + 1 < normalized.length()) {
            String suffix = normalized.substring(separator + 1).trim();
            if (!suffix.isEmpty() && suffix.length() <= 8) {
                normalized = suffix;
            }
        }

        if (normalized.length() > 12) {
            normalized = normalized.substring(0, 12);
        }
        return normalized.toUpperCase(Locale.US);
    }

    private void bindLogo(ChannelHolder holder, LiveChannelItem item) {
        String logoUrl = item.getLogoUrl();
        if (TextUtils.isEmpty(logoUrl)) {
            // The drawable is cleared so a recycled holder does not show a previous channel's logo
            // behind the initials.
            holder.ivLogo.setImageDrawable(null);
            holder.tvLogoFallback.setText(buildInitials(item.getChannelName()));
            holder.tvLogoFallback.setVisibility(View.VISIBLE);
            return;
        }

        holder.tvLogoFallback.setVisibility(View.GONE);
        // The text is cleared when a logo URL exists, so stale initials cannot reappear if
        // visibility changes later.
        holder.tvLogoFallback.setText(null);
        ImageLoader.loadPoster(holder.ivLogo, logoUrl, R.drawable.place_holder_show);
    }

    /**
     * Animates each position from 0 to 16 at most once, fading in and sliding up 10dp. Every other
     * case snaps the view to full alpha and zero offset, because recycled holders may still carry
     * a half-finished animation state. The start delay is 18ms per position, capped at 120ms; for
     * example, position 3 waits 54ms and position 7 is capped at 120ms instead of 126ms.
     */
    private void applyEntranceAnimation(@NonNull ChannelHolder holder, int position) {
        if (!entranceAnimationEnabled) {
            holder.itemView.setAlpha(1f);
            holder.itemView.setTranslationY(0f);
            return;
        }

        if (position > 16 || position <= lastAnimatedPosition) {
            holder.itemView.setAlpha(1f);
            holder.itemView.setTranslationY(0f);
            return;
        }
        holder.itemView.setAlpha(0f);
        holder.itemView.setTranslationY(dp(holder.itemView, 10));
        // Any animation still running on this recycled view is cancelled before the new one
        // starts.
        holder.itemView.animate().cancel();
        holder.itemView.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(220L)
                .setStartDelay(Math.min(120L, 18L * position))
                .start();
        lastAnimatedPosition = position;
    }

    /**
     * Returns up to two upper-cased first letters of the whitespace-separated words; for example,
     * "news channel one" gives "NC". A null, empty or whitespace-only name yields "TV". A
     * whitespace-only name passes the isEmpty check, but trimming and splitting leave only one
     * empty word, which is skipped.
     */
    private String buildInitials(String channelName) {
        if (TextUtils.isEmpty(channelName)) {
            return "TV";
        }
        String[] words = channelName.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (TextUtils.isEmpty(word)) {
                continue;
            }
            sb.append(Character.toUpperCase(word.charAt(0)));
            if (sb.length() >= 2) {
                break;
            }
        }
        if (sb.length() == 0) {
            return "TV";
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions and empty or null channel ids report NO_ID.
        if (position < 0 || position >= items.size()) {
            return RecyclerView.NO_ID;
        }
        String id = safe(items.get(position).getChannelId());
        if (id.isEmpty()) {
            return RecyclerView.NO_ID;
        }
        return id.hashCode();
    }

    /**
     * Replaces the list through a DiffUtil pass over two snapshots, with move detection off. Items
     * with the same channel id count as the same card. If only timing fields differ, the change
     * carries the timing payload; if any visual field differs, the card gets a full rebind. A null
     * argument is treated as an empty list.
     */
    public void setItems(ArrayList<LiveChannelItem> channels) {
        ArrayList<LiveChannelItem> nextItems = channels == null ? new ArrayList<>() : new ArrayList<>(channels);
        ArrayList<LiveChannelItem> oldItems = new ArrayList<>(items);
        boolean firstLoad = oldItems.isEmpty() && !nextItems.isEmpty();

        DiffUtil.DiffResult result = DiffUtil.calculateDiff(
                new DiffUtil.Callback() {
                    @Override
                    public int getOldListSize() {
                        return oldItems.size();
                    }

                    @Override
                    public int getNewListSize() {
                        return nextItems.size();
                    }

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                        return safe(oldItems.get(oldItemPosition).getChannelId())
                                .equals(safe(nextItems.get(newItemPosition).getChannelId()));
                    }

                    @Override
                    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                        LiveChannelItem oldItem = oldItems.get(oldItemPosition);
                        LiveChannelItem newItem = nextItems.get(newItemPosition);
                        return hasSameVisualState(oldItem, newItem) && hasSameTimingState(oldItem, newItem);
                    }

                    @Nullable
                    @Override
                    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                        LiveChannelItem oldItem = oldItems.get(oldItemPosition);
                        LiveChannelItem newItem = nextItems.get(newItemPosition);
                        if (hasSameVisualState(oldItem, newItem) && !hasSameTimingState(oldItem, newItem)) {
                            return PAYLOAD_TIMING;
                        }
                        return null;
                    }
                },
                false
        );

        // The backing list must hold the new data before dispatchUpdatesTo, because the resulting
        // binds read from items.
        items.clear();
        items.addAll(nextItems);
        // Only a transition from empty to non-empty re-enables the entrance animation; any other
        // update turns it off, so refreshes do not replay it.
        if (firstLoad) {
            entranceAnimationEnabled = true;
            lastAnimatedPosition = -1;
        } else {
            entranceAnimationEnabled = false;
        }
        result.dispatchUpdatesTo(this);
    }

    /**
     * The highlight is not part of the diff, so this method notifies the old and new card
     * directly; an unchanged id does nothing.
     */
    public void setActiveChannelId(String channelId) {
        String normalized = channelId == null ? "" : channelId;
        if (TextUtils.equals(activeChannelId, normalized)) {
            return;
        }

        // The old index must be looked up before activeChannelId is overwritten, or the previously
        // highlighted card would never be restyled.
        int previousIndex = findChannelIndex(activeChannelId);
        activeChannelId = normalized;
        int nextIndex = findChannelIndex(activeChannelId);

        if (previousIndex >= 0) {
            notifyItemChanged(previousIndex);
        }
        if (nextIndex >= 0) {
            notifyItemChanged(nextIndex);
        }
    }

    public void notifyTimingUpdated() {
        // On an empty list this passes end -1, which the range overload rejects.
        notifyTimingUpdated(0, items.size() - 1);
    }

    /**
     * Sends a timing payload for the given range, clamped to the list end. For example, with 20
     * items, start 5 and end 100 become 15 cards from 5 to 19. A negative start, an inverted
     * range, or a start past the end does nothing.
     */
    public void notifyTimingUpdated(int start, int endInclusive) {
        if (items.isEmpty() || start < 0 || endInclusive < start) {
            return;
        }
        int safeEnd = Math.min(items.size() - 1, endInclusive);
        if (safeEnd < start) {
            return;
        }
        notifyItemRangeChanged(start, safeEnd - start + 1, PAYLOAD_TIMING);
    }

    public void setOnChannelActionListener(OnChannelActionListener listener) {
        this.onChannelActionListener = listener;
    }

    private float dp(@NonNull View view, int value) {
        return value * view.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the first position whose channel id equals the given one, or -1 for an empty id or
     * no match.
     */
    private int findChannelIndex(String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (channelId.equals(items.get(i).getChannelId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fields whose change requires a full rebind; nulls compare equal to empty strings.
     */
    private boolean hasSameVisualState(LiveChannelItem oldItem, LiveChannelItem newItem) {
        return safe(oldItem.getChannelName()).equals(safe(newItem.getChannelName()))
                && safe(oldItem.getLogoUrl()).equals(safe(newItem.getLogoUrl()))
                && safe(oldItem.getCategoryName()).equals(safe(newItem.getCategoryName()));
    }

    /**
     * Fields that the timing payload path can refresh on its own; these are exactly the fields
     * that bindProgramMeta and resolveProgramTitle read from the item.
     */
    private boolean hasSameTimingState(LiveChannelItem oldItem, LiveChannelItem newItem) {
        return safe(oldItem.getCurrentProgramTitle()).equals(safe(newItem.getCurrentProgramTitle()))
                && safe(oldItem.getNextProgramTitle()).equals(safe(newItem.getNextProgramTitle()))
                && safe(oldItem.getScheduleWindowText()).equals(safe(newItem.getScheduleWindowText()))
                && safe(oldItem.getContentRating()).equals(safe(newItem.getContentRating()))
                && oldItem.getProgressPercent() == newItem.getProgressPercent()
                && oldItem.isLiveNow() == newItem.isLiveNow();
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Looks up all views once per holder, so binds do not repeat findViewById.
     */
    static class ChannelHolder extends RecyclerView.ViewHolder {
        final MaterialCardView cardChannel;
        final ShapeableImageView ivLogo;
        final TextView tvLogoFallback;
        final TextView tvChannelName;
        final TextView tvChannelSubtitle;
        final TextView tvProgramTitle;
        final TextView tvLiveBadge;
        final TextView tvProgramWindow;
        final TextView tvContentRating;
        final ProgressBar progressProgram;
        final TextView tvNextProgram;

        ChannelHolder(@NonNull View itemView) {
            super(itemView);
            cardChannel = itemView.findViewById(R.id.cardChannel);
            ivLogo = itemView.findViewById(R.id.ivChannelLogo);
            tvLogoFallback = itemView.findViewById(R.id.tvLogoFallback);
            tvChannelName = itemView.findViewById(R.id.tvChannelName);
            tvChannelSubtitle = itemView.findViewById(R.id.tvChannelSubtitle);
            tvProgramTitle = itemView.findViewById(R.id.tvProgramTitle);
            tvLiveBadge = itemView.findViewById(R.id.tvLiveBadge);
            tvProgramWindow = itemView.findViewById(R.id.tvProgramWindow);
            tvContentRating = itemView.findViewById(R.id.tvContentRating);
            progressProgram = itemView.findViewById(R.id.progressProgram);
            tvNextProgram = itemView.findViewById(R.id.tvNextProgram);
        }
    }
}
