package com.app.player;

import androidx.media3.common.C;

final class NeoPlayerState {

    /** A live offset within this distance of the live edge counts as at the edge. */
    static final long LIVE_EDGE_THRESHOLD_MS = 15_000L;

    private NeoPlayerState() {
    }

    static boolean isLiveEdge(long offsetMs) {
        return offsetMs == C.TIME_UNSET || offsetMs <= LIVE_EDGE_THRESHOLD_MS;
    }
}
