package com.app.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.ui.PlayerView;

import com.app.item.ItemSubTitle;
import com.app.player.NeoPlayerController;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Locale;

/** Builds and releases the ExoPlayer instances of the player fragments. */
public final class ExoPlaybackUtil {
    /** Kept inside NeoPlayerState's live-edge distance, so a live stream starts "at the edge". */
    private static final long LIVE_TARGET_OFFSET_MS = 10_000L;

    private ExoPlaybackUtil() {
    }

    public static ExoPlayer buildPlayer(Context context, PlayerView playerView, ImaAdsLoader adsLoader) {
        return buildPlayer(context, playerView, adsLoader, false);
    }

    /**
     * Attaches the ads loader when there is one and sets the Neo controller going on the view.
     * handleAudioFocus lets the player pause and resume with the system's audio focus.
     */
    public static ExoPlayer buildPlayer(Context context, PlayerView playerView, ImaAdsLoader adsLoader,
                                        boolean handleAudioFocus) {
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(context);
        if (adsLoader != null) {
            mediaSourceFactory.setLocalAdInsertionComponents(adsConfiguration -> adsLoader, playerView);
        }
        ExoPlayer player = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(new UnsupportedAsProgressiveFactory(mediaSourceFactory))
                .setAudioAttributes(AudioAttributes.DEFAULT, handleAudioFocus)
                .build();
        if (adsLoader != null) {
            adsLoader.setPlayer(player);
        }
        NeoPlayerController.configure(context, playerView);
        player.addListener(new Player.Listener() {
            @Override
            public void onEvents(Player eventPlayer, Player.Events events) {
                if (events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED)) {
                    NeoPlayerController.updatePlaybackUi(playerView, eventPlayer.getPlaybackState(),
                            eventPlayer.getPlayWhenReady());
                }
            }
        });
        return player;
    }

    public static void applyLiveUiMode(PlayerView playerView, boolean isLive) {
        NeoPlayerController.applyLiveMode(playerView, isLive);
    }

    /**
     * No MIME type is set, so the player infers the stream type from the URL. A side-loaded
     * subtitle is WebVTT unless its URL ends in .srt.
     */
    public static MediaItem buildMediaItem(String url, ItemSubTitle subTitle, String adTagUrl, boolean isLive) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(url);
        if (subTitle != null && !TextUtils.isEmpty(subTitle.getSubTitleUrl())) {
            String subtitleUrl = subTitle.getSubTitleUrl();
            builder.setSubtitleConfigurations(Collections.singletonList(
                    new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                            .setMimeType(subtitleUrl.toLowerCase(Locale.US).endsWith(".srt")
                                    ? MimeTypes.APPLICATION_SUBRIP
                                    : MimeTypes.TEXT_VTT)
                            .setLanguage(subTitle.getSubTitleLanguage())
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .build()));
        }
        if (!TextUtils.isEmpty(adTagUrl)) {
            builder.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUrl)).build());
        }
        if (isLive) {
            builder.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(LIVE_TARGET_OFFSET_MS)
                    .build());
        }
        return builder.build();
    }

    public static String normalizeUrl(String url) {
        return url == null ? "" : url.trim();
    }

    /** Web pages and embeds (.html, .htm, .php, "/embed") play in the WebView, not in ExoPlayer. */
    public static boolean shouldUseWebFallback(String url) {
        String path = Uri.parse(url).getPath();
        path = path == null ? "" : path.toLowerCase(Locale.US);
        return path.contains("/embed") || path.endsWith(".html") || path.endsWith(".htm") || path.endsWith(".php");
    }

    /** Live when the item says so or the URL has a "/live/" path segment. */
    public static boolean shouldTreatAsLive(boolean itemIsLive, String url) {
        return itemIsLive || (url != null && url.toLowerCase(Locale.US).contains("/live/"));
    }

    /** The item's own VAST tag, else the "vast_ad_tag_url" player setting; "" means no ads. */
    public static String resolveAdTagUrl(JSONObject playerSettings, String vastTagUrl) {
        if (!TextUtils.isEmpty(vastTagUrl)) {
            return vastTagUrl.trim();
        }
        return playerSettings == null ? "" : playerSettings.optString("vast_ad_tag_url", "").trim();
    }

    public static void releasePlayer(ExoPlayer player, ImaAdsLoader adsLoader) {
        if (adsLoader != null) {
            adsLoader.setPlayer(null);
            adsLoader.release();
        }
        if (player != null) {
            player.release();
        }
        NeoPlayerController.release();
    }

    /**
     * Stream types whose media module is not part of the app (the HLS module is not) go to the
     * progressive source, which fetches the URL and reports what it cannot read as a player error,
     * so the fragments' own error and next-source paths run instead of setMediaItem throwing.
     */
    private static final class UnsupportedAsProgressiveFactory implements MediaSource.Factory {
        private final DefaultMediaSourceFactory delegate;

        UnsupportedAsProgressiveFactory(DefaultMediaSourceFactory delegate) {
            this.delegate = delegate;
        }

        @Override
        public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            delegate.setDrmSessionManagerProvider(provider);
            return this;
        }

        @Override
        public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            delegate.setLoadErrorHandlingPolicy(policy);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return delegate.getSupportedTypes();
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            MediaItem.LocalConfiguration local = mediaItem.localConfiguration;
            int type = Util.inferContentTypeForUriAndMimeType(local.uri, local.mimeType);
            for (int supported : delegate.getSupportedTypes()) {
                if (supported == type) {
                    return delegate.createMediaSource(mediaItem);
                }
            }
            return delegate.createMediaSource(mediaItem.buildUpon().setMimeType(MimeTypes.VIDEO_UNKNOWN).build());
        }
    }
}
