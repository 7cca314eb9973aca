package com.app.item;

import java.util.ArrayList;

/**
 * The language and quality variants of a title's stream, each with its own URL.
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
}
