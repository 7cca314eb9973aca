/*
 * Holds one live TV channel's catalog fields and the "now playing" state derived from its program
 * guide. A caller stores a guide with setProgramSchedule and then calls updateRuntimeState with
 * the current time. That call picks the program airing at that time, or else the next one to
 * start, and copies its window, title, rating and following title into the current-program fields.
 * It then derives the progress percent, the remaining-minutes text and an HH:mm window string. The
 * three fetch flags are only stored and read here, so callers must set and clear them.
 */
package com.app.item;

import com.app.util.LiveEpgService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LiveChannelItem extends StreamVariantData {
    private String channelId;
    private String channelName;
    private String logoUrl;
    private String streamUrl;
    private String streamUrl2;
    private String streamUrl3;
    private String streamType;
    private String xmltvChannelId;
    private String categoryId;
    private String categoryName;
    private String epgSourceUrl;
    private boolean premium;
    /**
     * Defaults to Integer.MAX_VALUE until setOrder is called, so an unset order compares greater
     * than any order that was assigned.
     */
    private int order = Integer.MAX_VALUE;

    /**
     * These current-program fields can be written by their setters, but syncFromProgramSchedule
     * overwrites them whenever a stored schedule yields a usable entry. A start or end of 0 means
     * there is no window.
     */
    private String currentProgramTitle;
    private String nextProgramTitle;
    private String contentRating;
    private long currentProgramStartMs;
    private long currentProgramEndMs;
    /**
     * The three derived display values have getters only and are written solely by
     * updateRuntimeState. Their values are stale until that method runs.
     */
    private int progressPercent;
    private String remainingTimeText;
    private String scheduleWindowText;
    private boolean epgFetchAttempted;
    private boolean detailsFetchAttempted;
    private boolean epgRequestInProgress;
    /**
     * Final and never null. It is filled only by setProgramSchedule with item.copy() results
     * rather than the caller's objects.
     */
    private final ArrayList<LiveEpgService.ProgramSnapshot> programSchedule = new ArrayList<>();

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getStreamUrl2() {
        return streamUrl2;
    }

    public void setStreamUrl2(String streamUrl2) {
        this.streamUrl2 = streamUrl2;
    }

    public String getStreamUrl3() {
        return streamUrl3;
    }

    public void setStreamUrl3(String streamUrl3) {
        this.streamUrl3 = streamUrl3;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getXmltvChannelId() {
        return xmltvChannelId;
    }

    public void setXmltvChannelId(String xmltvChannelId) {
        this.xmltvChannelId = xmltvChannelId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getEpgSourceUrl() {
        return epgSourceUrl;
    }

    public void setEpgSourceUrl(String epgSourceUrl) {
        this.epgSourceUrl = epgSourceUrl;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getCurrentProgramTitle() {
        return currentProgramTitle;
    }

    public void setCurrentProgramTitle(String currentProgramTitle) {
        this.currentProgramTitle = currentProgramTitle;
    }

    public String getNextProgramTitle() {
        return nextProgramTitle;
    }

    public void setNextProgramTitle(String nextProgramTitle) {
        this.nextProgramTitle = nextProgramTitle;
    }

    public String getContentRating() {
        return contentRating;
    }

    public void setContentRating(String contentRating) {
        this.contentRating = contentRating;
    }

    public long getCurrentProgramStartMs() {
        return currentProgramStartMs;
    }

    public void setCurrentProgramStartMs(long currentProgramStartMs) {
        this.currentProgramStartMs = currentProgramStartMs;
    }

    public long getCurrentProgramEndMs() {
        return currentProgramEndMs;
    }

    public void setCurrentProgramEndMs(long currentProgramEndMs) {
        this.currentProgramEndMs = currentProgramEndMs;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public String getRemainingTimeText() {
        return remainingTimeText;
    }

    public String getScheduleWindowText() {
        return scheduleWindowText;
    }

    public boolean isEpgFetchAttempted() {
        return epgFetchAttempted;
    }

    public void setEpgFetchAttempted(boolean epgFetchAttempted) {
        this.epgFetchAttempted = epgFetchAttempted;
    }

    public boolean isDetailsFetchAttempted() {
        return detailsFetchAttempted;
    }

    public void setDetailsFetchAttempted(boolean detailsFetchAttempted) {
        this.detailsFetchAttempted = detailsFetchAttempted;
    }

    public boolean isEpgRequestInProgress() {
        return epgRequestInProgress;
    }

    public void setEpgRequestInProgress(boolean epgRequestInProgress) {
        this.epgRequestInProgress = epgRequestInProgress;
    }

    /**
     * Requires a positive start and an end strictly after it. For example, start 0 or end equal to
     * start gives false, and updateRuntimeState then clears the derived text.
     */
    public boolean hasScheduleWindow() {
        return currentProgramStartMs > 0L && currentProgramEndMs > currentProgramStartMs;
    }

    /**
     * True if any one of the three holds, so a channel with only an EPG source URL and no stream
     * still counts as live.
     */
    public boolean isLiveNow() {
        return hasPrimaryStream() || hasScheduleWindow() || hasEpgSource();
    }

    public boolean hasEpgSource() {
        return epgSourceUrl != null && !epgSourceUrl.trim().isEmpty();
    }

    public boolean hasPrimaryStream() {
        return streamUrl != null && !streamUrl.trim().isEmpty();
    }

    /**
     * Clears the list first, so passing null or an empty list removes any earlier schedule. Null
     * entries are dropped, and order is kept as given, which matters for next-title lookup.
     */
    public void setProgramSchedule(ArrayList<LiveEpgService.ProgramSnapshot> schedule) {
        programSchedule.clear();
        if (schedule == null) {
            return;
        }
        for (LiveEpgService.ProgramSnapshot item : schedule) {
            if (item == null) {
                continue;
            }
            programSchedule.add(item.copy());
        }
    }

    public boolean hasProgramSchedule() {
        return !programSchedule.isEmpty();
    }

    /**
     * Syncs from the schedule first so the window checked below reflects the program at nowMs.
     * Without a valid window, the progress, remaining text and window text are reset to 0 and
     * empty strings.
     */
    public void updateRuntimeState(long nowMs) {
        syncFromProgramSchedule(nowMs);
        if (!hasScheduleWindow()) {
            progressPercent = 0;
            remainingTimeText = "";
            scheduleWindowText = "";
            return;
        }
        // A floor of 1 ms keeps the division below from ever dividing by zero.
        long duration = Math.max(1L, currentProgramEndMs - currentProgramStartMs);
        // Clamps now into the window, so a time before the start gives 0 and a time after the end
        // gives 100. Example: start 10:00, end 11:00, now 10:15 gives 15 min * 100 / 60 min = 25.
        long clampedNow = Math.max(currentProgramStartMs, Math.min(currentProgramEndMs, nowMs));
        progressPercent = (int) Math.max(0L, Math.min(100L, ((clampedNow - currentProgramStartMs) * 100L) / duration));

        // Rounds remaining time up to whole minutes. For example, 90 s left gives 1.5, which
        // becomes 2, and any time past the end gives 0 and the "0m restante" text.
        int remainingMinutes = (int) Math.ceil(Math.max(0L, currentProgramEndMs - nowMs) / 60000d);
        if (remainingMinutes <= 0) {
            remainingTimeText = "0m restante";
        } else {
            remainingTimeText = String.format(Locale.US, "%dm restante", remainingMinutes);
        }
        // Uses the device's default locale and time zone through formatWindow.
        scheduleWindowText = formatWindow(currentProgramStartMs, currentProgramEndMs);
    }

    /**
     * Does nothing when the schedule is empty or the chosen entry is null. Only a positive start
     * or end and a non-blank title or rating overwrite the fields, so values from setters survive
     * gaps in guide data.
     */
    private void syncFromProgramSchedule(long nowMs) {
        if (programSchedule.isEmpty()) {
            return;
        }
        int currentIndex = resolveCurrentProgramIndex(nowMs);
        if (currentIndex < 0 || currentIndex >= programSchedule.size()) {
            return;
        }
        LiveEpgService.ProgramSnapshot current = programSchedule.get(currentIndex);
        if (current == null) {
            return;
        }
        if (current.startMs > 0L) {
            currentProgramStartMs = current.startMs;
        }
        if (current.endMs > 0L) {
            currentProgramEndMs = current.endMs;
        }
        if (current.title != null && !current.title.trim().isEmpty()) {
            currentProgramTitle = current.title;
        }
        if (current.contentRating != null && !current.contentRating.trim().isEmpty()) {
            contentRating = current.contentRating;
        }

        // The next title comes from the following list position, not from timestamps. If that
        // entry's title is blank, the current entry's own nextTitle is used, and the stored result
        // is never null.
        String nextTitle = "";
        if (currentIndex + 1 < programSchedule.size()) {
            LiveEpgService.ProgramSnapshot next = programSchedule.get(currentIndex + 1);
            if (next != null && next.title != null) {
                nextTitle = next.title;
            }
        }
        if ((nextTitle == null || nextTitle.trim().isEmpty()) && current.nextTitle != null) {
            nextTitle = current.nextTitle;
        }
        nextProgramTitle = nextTitle != null ? nextTitle : "";
    }

    /**
     * Picks the first entry whose half-open [start, end) window contains nowMs. Otherwise it picks
     * the upcoming entry with the earliest start, and otherwise the last index. Example: entries
     * 9–10 and 10–11 give index 1 at 10:30 and also at exactly 10:00. At 08:00 they give index 0,
     * and at 12:00 the last index.
     */
    private int resolveCurrentProgramIndex(long nowMs) {
        int fallbackIndex = -1;
        long fallbackStart = Long.MAX_VALUE;
        for (int index = 0; index < programSchedule.size(); index++) {
            LiveEpgService.ProgramSnapshot item = programSchedule.get(index);
            if (item == null) {
                continue;
            }
            boolean hasWindow = item.startMs > 0L && item.endMs > item.startMs;
            if (hasWindow && nowMs >= item.startMs && nowMs < item.endMs) {
                return index;
            }
            // The strict less-than keeps the earliest list position when two upcoming entries
            // share the same start.
            if (hasWindow && item.startMs > nowMs && item.startMs < fallbackStart) {
                fallbackStart = item.startMs;
                fallbackIndex = index;
            }
        }
        if (fallbackIndex >= 0) {
            return fallbackIndex;
        }
        // Reached when no entry is airing or upcoming, for example when every program has ended.
        // The last entry is then reused.
        return programSchedule.size() - 1;
    }

    /**
     * Returns an empty string for an invalid window. A new formatter is built on each call.
     */
    private String formatWindow(long startMs, long endMs) {
        if (startMs <= 0L || endMs <= startMs) {
            return "";
        }
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return formatter.format(new Date(startMs)) + " - " + formatter.format(new Date(endMs));
    }
}
