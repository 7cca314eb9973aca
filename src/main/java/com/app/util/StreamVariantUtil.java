package com.app.util;

import android.text.TextUtils;

import com.app.item.ItemPlayer;
import com.app.item.StreamVariantData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a title's language/quality variants and keeps their labels in one form: a language is
 * its trimmed name or "PADRAO", a quality is its line count plus "p" ("720p") or "AUTO".
 */
public final class StreamVariantUtil {
    public static final String DEFAULT_LANGUAGE = "PADRAO";
    public static final String AUTO_QUALITY = "AUTO";
    private static final Pattern QUALITY_LINES = Pattern.compile("(\\d{3,4})");

    private StreamVariantUtil() {
    }

    /** Replaces target's variants with the "video_variants" entries {language, quality, url} that have a URL. */
    public static void parseInto(StreamVariantData target, JSONObject source) {
        target.getStreamVariants().clear();
        JSONArray variants = source.optJSONArray("video_variants");
        for (int i = 0; variants != null && i < variants.length(); i++) {
            JSONObject variant = variants.optJSONObject(i);
            String url = variant == null ? "" : variant.optString("url").trim();
            if (!url.isEmpty()) {
                target.getStreamVariants().add(new StreamVariantData.StreamVariant(
                        normalizeLanguage(variant.optString("language")),
                        normalizeQuality(variant.optString("quality")),
                        url));
            }
        }
    }

    /** The first language the item offers, "PADRAO" when it has no variants. */
    public static String resolveInitialLanguage(ItemPlayer item) {
        return item.resolveAvailableLanguages().get(0);
    }

    /**
     * The language's first variant quality; without variants "AUTO" for the default URL, else the
     * first fixed quality present.
     */
    public static String resolveInitialQuality(ItemPlayer item, String language, String defaultUrl,
                                               String quality480, String quality720, String quality1080) {
        ArrayList<String> qualities = item.resolveAvailableQualities(language);
        if (item.hasStreamVariants() && !qualities.isEmpty()) {
            return qualities.get(0);
        }
        if (TextUtils.isEmpty(defaultUrl)) {
            if (!TextUtils.isEmpty(quality480)) {
                return "480p";
            } else if (!TextUtils.isEmpty(quality720)) {
                return "720p";
            } else if (!TextUtils.isEmpty(quality1080)) {
                return "1080p";
            }
        }
        return AUTO_QUALITY;
    }

    /** "720", "720p" and "HD 720P" give "720p"; empty or unknown values give "AUTO". */
    public static String normalizeQuality(String quality) {
        Matcher matcher = QUALITY_LINES.matcher(quality == null ? "" : quality);
        return matcher.find() ? matcher.group(1) + "p" : AUTO_QUALITY;
    }

    public static String normalizeLanguage(String language) {
        String value = language == null ? "" : language.trim();
        return value.isEmpty() ? DEFAULT_LANGUAGE : value;
    }
}
