package com.app.util;

/**
 * A channel's programme guide.
 */
public class LiveEpgService {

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
}
