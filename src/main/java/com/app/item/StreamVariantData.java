package com.app.item;

import com.app.util.StreamVariantUtil;

import java.util.ArrayList;

/**
 * The language and quality variants of a title's stream, each with its own URL. Languages and
 * qualities are stored as StreamVariantUtil normalizes them.
 */
public class StreamVariantData {

    public static class StreamVariant {
        public String language;
        public String quality;
        public String url;

        public StreamVariant(String language, String quality, String url) {
            this.language = language;
            this.quality = quality;
            this.url = url;
        }
    }

    private final ArrayList<StreamVariant> streamVariants = new ArrayList<>();

    public ArrayList<StreamVariant> getStreamVariants() {
        return streamVariants;
    }

    public boolean hasStreamVariants() {
        return !streamVariants.isEmpty();
    }

    /** The variants' languages in first-seen order; without variants only the default language. */
    public ArrayList<String> resolveAvailableLanguages() {
        ArrayList<String> languages = new ArrayList<>();
        for (StreamVariant variant : streamVariants) {
            if (!languages.contains(variant.language)) {
                languages.add(variant.language);
            }
        }
        if (languages.isEmpty()) {
            languages.add(StreamVariantUtil.DEFAULT_LANGUAGE);
        }
        return languages;
    }

    /** The qualities of one language's variants, in first-seen order. */
    public ArrayList<String> resolveAvailableQualities(String language) {
        ArrayList<String> qualities = new ArrayList<>();
        for (StreamVariant variant : streamVariants) {
            if (variant.language.equals(language) && !qualities.contains(variant.quality)) {
                qualities.add(variant.quality);
            }
        }
        return qualities;
    }

    public void copyStreamVariantDataFrom(StreamVariantData source) {
        streamVariants.clear();
        for (StreamVariant variant : source.streamVariants) {
            streamVariants.add(new StreamVariant(variant.language, variant.quality, variant.url));
        }
    }
}
