/*
 * Keeps the app's single Application object in a static reachable through getInstance, and wraps
 * one SharedPreferences file and one bundled JSON settings asset. onCreate must run before any
 * getter, because it sets both the instance and the preferences. The preference methods store the
 * cached home payload, the login state and per-title playback progress under fixed keys. The
 * settings methods read the asset once, lazily, and answer menu and player questions from that
 * cached object.
 */
package com.app.truefutv;

import android.app.Application;
import android.content.SharedPreferences;

import com.app.item.CatalogSubmenuItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MyApplication extends Application {

    private static final String PREFS = "app_prefs";
    private static final String KEY_HOME_PAYLOAD = "home_payload";
    private static final String KEY_IS_LOGIN = "is_login";
    private static final String KEY_USER_ID = "user_id";
    /**
     * Progress keys are these prefixes plus the caller's key. Example: key "movie_42" is stored as
     * "playback_position_movie_42" and "playback_duration_movie_42".
     */
    private static final String KEY_POSITION = "playback_position_";
    private static final String KEY_DURATION = "playback_duration_";
    private static final String SETTINGS_FILE = "app_settings.json";

    private static MyApplication instance;
    private SharedPreferences preferences;
    private JSONObject settings;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null.
        instance = this;
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    public String getHomePayload() {
        return preferences.getString(KEY_HOME_PAYLOAD, "");
    }

    public void saveHomePayload(String payload) {
        preferences.edit().putString(KEY_HOME_PAYLOAD, payload).apply();
    }

    /** Signing in is a service this app does not hold; the login state is read as it was stored. */
    public boolean getIsLogin() {
        return preferences.getBoolean(KEY_IS_LOGIN, false);
    }

    public String getSavedUserId() {
        return preferences.getString(KEY_USER_ID, "");
    }

    /**
     * Negative values are stored as 0. Both values go in one edit, so they are applied together.
     */
    public void savePlaybackProgress(String key, long positionMs, long durationMs) {
        preferences.edit()
                .putLong(KEY_POSITION + key, Math.max(0L, positionMs))
                .putLong(KEY_DURATION + key, Math.max(0L, durationMs))
                .apply();
    }

    public long getPlaybackPositionMs(String key) {
        return preferences.getLong(KEY_POSITION + key, 0L);
    }

    /** Watched share of the title in percent, 0 when nothing is stored. */
    public int getPlaybackProgressPercent(String key) {
        long duration = preferences.getLong(KEY_DURATION + key, 0L);
        // A stored duration of 0, or none at all, yields 0 and avoids dividing by zero.
        if (duration <= 0L) {
            return 0;
        }
        // Example: position 30000 and duration 120000 give 30000*100/120000 = 25. Multiplying
        // before dividing keeps whole percents from truncating to 0.
        long percent = getPlaybackPositionMs(key) * 100L / duration;
        // Clamped to 0..100 in case the stored position exceeds the stored duration.
        return (int) Math.max(0L, Math.min(100L, percent));
    }

    /** The configured pills and genre shortcuts of one screen ("home", "movies", "shows"); never null. */
    public ArrayList<CatalogSubmenuItem> getCatalogSubmenuItems(String screen) {
        ArrayList<CatalogSubmenuItem> items = new ArrayList<>();
        JSONObject menus = getSettings().optJSONObject("catalog_submenus");
        JSONArray array = menus == null ? null : menus.optJSONArray(screen);
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            // Entries that are not objects are skipped rather than failing the whole list.
            if (entry == null) {
                continue;
            }
            String label = entry.optString("label");
            String type = entry.optString("type");
            // An entry with genre_id becomes a genre shortcut built from content_type and
            // genre_id. Any other entry carries its value. Missing strings come through as "".
            if (entry.has("genre_id")) {
                items.add(new CatalogSubmenuItem(label, type, entry.optString("content_type"), entry.optString("genre_id")));
            } else {
                items.add(new CatalogSubmenuItem(label, type, entry.optString("value")));
            }
        }
        return items;
    }

    public String getMovieTop10Source() {
        // Returns "" when the setting is absent.
        return getSettings().optString("movie_top10_source", "");
    }

    public JSONObject getPlayerSettings() {
        JSONObject playerSettings = getSettings().optJSONObject("player_settings");
        // A fresh empty object when absent, so callers can query it without a null check.
        return playerSettings == null ? new JSONObject() : playerSettings;
    }

    private JSONObject getSettings() {
        // After the first attempt, successful or not, the cached object is returned and the asset
        // is not read again.
        if (settings == null) {
            try (InputStream in = getAssets().open(SETTINGS_FILE)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
                settings = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing or malformed asset becomes an empty object, so every settings lookup
                // falls back to its default.
                settings = new JSONObject();
            }
        }
        return settings;
    }
}
