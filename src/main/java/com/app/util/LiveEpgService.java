/*
 * Builds programme schedules either synchronously from a channel's own JSON or, for an XMLTV
 * source, on one worker thread that downloads and parses the guide and answers through a callback
 * on the main thread. Downloaded guides are cached per source URL for ten minutes in GUIDES and
 * FETCHED_AT, which only the worker touches. Both paths turn entries into ProgramSnapshots with
 * epoch-millisecond times, sort each schedule by start and link next titles; findCurrent then
 * picks the programme covering a given time and returns a copy.
 */
package com.app.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A channel's programme guide: the schedule a channel's JSON carries, or the XMLTV guide at the
 * channel's EPG source URL.
 */
public class LiveEpgService {

    private static final long CACHE_TTL_MS = 10 * 60_000L;
    private static final int TIMEOUT_MS = 15000;
    // One worker, so channels sharing a source wait for the first download and reuse it
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    // Source URL -> programmes by XMLTV channel id, and when they were downloaded (worker thread only)
    private static final HashMap<String, HashMap<String, ArrayList<ProgramSnapshot>>> GUIDES = new HashMap<>();
    /**
     * Set only after a download succeeds, so a failed download keeps the old entry and the next
     * request tries again.
     */
    private static final HashMap<String, Long> FETCHED_AT = new HashMap<>();

    /**
     * Both methods run on the main thread; onFailure also covers a failed download, even when an
     * older guide is cached.
     */
    public interface ScheduleCallback {
        /**
         * programs is a new list, but its entries are the cached snapshots themselves;
         * currentProgram is a separate copy.
         */
        void onSuccess(ArrayList<ProgramSnapshot> programs, ProgramSnapshot currentProgram);

        void onFailure();
    }

    /** One programme of a channel's schedule; a start of 0 or less means unknown. */
    public static class ProgramSnapshot {
        public long startMs;
        public long endMs;
        public String title;
        public String contentRating;
        public String nextTitle;

        public ProgramSnapshot copy() {
            ProgramSnapshot copy = new ProgramSnapshot();
            copy.startMs = startMs;
            copy.endMs = endMs;
            copy.title = title;
            copy.contentRating = contentRating;
            copy.nextTitle = nextTitle;
            return copy;
        }
    }

    /**
     * Downloads the XMLTV guide (or takes it from the cache unless forceRefresh), picks the
     * programmes of xmltvChannelId (else channelId) and calls back on the main thread.
     */
    public void fetchScheduleFromSource(String epgSourceUrl, long nowMs, String channelId, String xmltvChannelId,
                                        boolean forceRefresh, ScheduleCallback callback) {
        // Taken on the calling thread before queueing: a forced request made at t=100 that waits
        // behind a download finishing at t=105 reuses that guide.
        long requestedAt = System.currentTimeMillis();
        EXECUTOR.execute(() -> {
            ArrayList<ProgramSnapshot> programs = null;
            try {
                Long fetchedAt = FETCHED_AT.get(epgSourceUrl);
                // A forced request still reuses a guide downloaded after it was made
                long freshSince = forceRefresh ? requestedAt : System.currentTimeMillis() - CACHE_TTL_MS;
                // Without force, a guide fetched 9 minutes ago is reused and one fetched 11
                // minutes ago is downloaded again.
                if (fetchedAt == null || fetchedAt < freshSince) {
                    GUIDES.put(epgSourceUrl, downloadGuide(epgSourceUrl));
                    FETCHED_AT.put(epgSourceUrl, System.currentTimeMillis());
                }
                // Never null here: the guide was either stored earlier or just put, and
                // downloadGuide never returns null.
                HashMap<String, ArrayList<ProgramSnapshot>> guide = GUIDES.get(epgSourceUrl);
                // The XMLTV id is tried first and channelId second; with no XMLTV id both lookups
                // use channelId.
                programs = guide.get(TextUtils.isEmpty(xmltvChannelId) ? channelId : xmltvChannelId);
                if (programs == null) {
                    programs = guide.get(channelId);
                }
            } catch (Exception ignored) {
            }
            // Copied on the worker before posting, since the cached list is only to be read on the
            // worker thread.
            ArrayList<ProgramSnapshot> result = programs == null ? null : new ArrayList<>(programs);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result == null || result.isEmpty()) {
                    callback.onFailure();
                } else {
                    // nowMs is the caller's time, not the time the reply arrives, so the current
                    // programme is chosen for when the request was made.
                    callback.onSuccess(result, findCurrent(result, nowMs));
                }
            });
        });
    }

    /**
     * The schedule a channel's JSON carries as an array ("epg", "schedule", "epg_schedule",
     * "programs" or "programmes"), sorted by start. Entries naming another channel are skipped.
     * Never null.
     */
    public ArrayList<ProgramSnapshot> extractScheduleFromChannelJson(JSONObject channelJson, String channelId, String xmltvChannelId) {
        ArrayList<ProgramSnapshot> schedule = new ArrayList<>();
        JSONArray array = null;
        // Keys are tried in order and the first non-empty array wins; if none has entries the loop
        // ends on an empty or null array and the schedule stays empty.
        for (String key : new String[]{"epg", "schedule", "epg_schedule", "programs", "programmes"}) {
            array = channelJson == null ? null : channelJson.optJSONArray(key);
            if (array != null && array.length() > 0) {
                break;
            }
        }
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            String channel = entry == null ? "" : text(entry, "channel", "channel_id");
            // An entry without a channel field is kept; one naming a channel is kept only if it
            // matches either id, so with ids "1" and "news" an entry for "2" is skipped.
            if (entry == null || (!channel.isEmpty() && !channel.equals(channelId) && !channel.equals(xmltvChannelId))) {
                continue;
            }
            schedule.add(parseProgram(entry));
        }
        // Sorting here also overwrites the JSON's next_title wherever the following entry has a
        // title.
        linkNextTitles(schedule);
        return schedule;
    }

    /**
     * The current programme from the channel's inline schedule, else from a "current_program" or
     * "epg_now" object. Null when the JSON carries neither.
     */
    public ProgramSnapshot parseFromChannelJson(JSONObject channelJson, long nowMs, String channelId, String xmltvChannelId) {
        ProgramSnapshot current = findCurrent(extractScheduleFromChannelJson(channelJson, channelId, xmltvChannelId), nowMs);
        // A null JSON gives an empty schedule, so null is returned here without reading the
        // fallback objects.
        if (current != null || channelJson == null) {
            return current;
        }
        JSONObject now = channelJson.optJSONObject("current_program");
        if (now == null) {
            now = channelJson.optJSONObject("epg_now");
        }
        // The fallback object is returned as parsed, without checking that nowMs falls inside it.
        return now == null ? null : parseProgram(now);
    }

    /**
     * Missing times become 0 and missing texts become empty strings, never null.
     */
    private static ProgramSnapshot parseProgram(JSONObject entry) {
        ProgramSnapshot program = new ProgramSnapshot();
        program.startMs = parseTime(text(entry, "start", "start_time"));
        program.endMs = parseTime(text(entry, "stop", "end", "end_time"));
        program.title = text(entry, "title", "program_title");
        program.contentRating = text(entry, "rating", "content_rating");
        program.nextTitle = text(entry, "next_title", "next_program_title");
        return program;
    }

    private static HashMap<String, ArrayList<ProgramSnapshot>> downloadGuide(String url) throws Exception {
        HashMap<String, ArrayList<ProgramSnapshot>> guide = new HashMap<>();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            ProgramSnapshot program = null;
            String channel = null;
            // tag holds the latest open element's name and is cleared at every closing tag, so
            // text after a closing tag is not taken as a title or rating.
            String tag = "";
            boolean inRating = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("programme".equals(tag)) {
                        program = new ProgramSnapshot();
                        program.startMs = parseTime(parser.getAttributeValue(null, "start"));
                        program.endMs = parseTime(parser.getAttributeValue(null, "stop"));
                        channel = parser.getAttributeValue(null, "channel");
                    } else if ("rating".equals(tag)) {
                        inRating = true;
                    }
                } else if (event == XmlPullParser.TEXT && program != null && !parser.getText().trim().isEmpty()) {
                    // The first title (of several languages) and the first rating value are kept
                    if ("title".equals(tag) && program.title == null) {
                        program.title = parser.getText().trim();
                    } else if ("value".equals(tag) && inRating && program.contentRating == null) {
                        program.contentRating = parser.getText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // A programme without a channel attribute is dropped; program is cleared once
                    // stored so stray text cannot attach to it.
                    if ("programme".equals(parser.getName()) && program != null && channel != null) {
                        ArrayList<ProgramSnapshot> programs = guide.get(channel);
                        if (programs == null) {
                            programs = new ArrayList<>();
                            guide.put(channel, programs);
                        }
                        programs.add(program);
                        program = null;
                    } else if ("rating".equals(parser.getName())) {
                        inRating = false;
                    }
                    tag = "";
                }
            }
        } finally {
            connection.disconnect();
        }
        for (ArrayList<ProgramSnapshot> programs : guide.values()) {
            linkNextTitles(programs);
        }
        return guide;
    }

    // Sorts by start and gives each programme the title of the one after it
    private static void linkNextTitles(ArrayList<ProgramSnapshot> programs) {
        // Programmes with an unknown start of 0 sort first. With starts 300, 100, 200 titled C, A,
        // B the order becomes A, B, C; A gets next title B, B gets C, and C keeps its own.
        programs.sort(Comparator.comparingLong(program -> program.startMs));
        for (int i = 0; i + 1 < programs.size(); i++) {
            if (!TextUtils.isEmpty(programs.get(i + 1).title)) {
                programs.get(i).nextTitle = programs.get(i + 1).title;
            }
        }
    }

    private static ProgramSnapshot findCurrent(ArrayList<ProgramSnapshot> programs, long nowMs) {
        for (ProgramSnapshot program : programs) {
            // Half-open range: with start 1000 and end 2000, now 1000 matches and now 2000 does
            // not; an end of 0 never matches, and the first match in list order wins.
            if (program.startMs > 0L && nowMs >= program.startMs && nowMs < program.endMs) {
                return program.copy();
            }
        }
        return null;
    }

    // Epoch seconds (up to ten digits) or milliseconds, or XMLTV time "yyyyMMddHHmmss +hhmm"; 0 if unknown
    private static long parseTime(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }
        String trimmed = value.trim();
        try {
            // Up to ten digits count as seconds, more as milliseconds: "86400" gives 86,400,000
            // and "12345678901" is kept as is.
            if (trimmed.matches("\\d{1,13}")) {
                long numeric = Long.parseLong(trimmed);
                return numeric > 9999999999L ? numeric : numeric * 1000L;
            }
            // Longer than 14 characters means an offset follows, which then sets the zone; a bare
            // 14-digit time, too long for the numeric rule, is read as UTC.
            SimpleDateFormat format = new SimpleDateFormat(trimmed.length() > 14 ? "yyyyMMddHHmmss Z" : "yyyyMMddHHmmss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(trimmed).getTime();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static String text(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "").trim();
            // Skips a JSON null, which optString returns as the text "null", so the next key is
            // tried.
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }
}
