/*
 * Static helpers that wire a media3 PlayerView to a custom controller layout and keep its controls
 * in step with the attached Player. configure runs once per view: it swaps in the layout if
 * needed, sets controller behaviour, attaches button and seek-bar listeners, and hides the overlay
 * chrome until the controller shows. Callers then use updatePlaybackUi on state changes and
 * applyLiveMode when media switches between live and on-demand. Each listener reads
 * playerView.getPlayer() when it fires, so a player attached later is picked up, and with no
 * player a click does nothing. The mute button's tag carries the last non-muted volume between the
 * volume handlers.
 */
package com.app.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.app.truefutv.R;

public final class NeoPlayerController {
    /**
     * Auto-hide delay for the controller, applied only while playback is ready and playing.
     */
    public static final int CONTROLLER_HIDE_DELAY_MS = 2500;
    private static final float DEFAULT_RESTORE_VOLUME = 1f;
    /**
     * Main-thread handler shared by all views; release removes every pending callback and message
     * from it.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private NeoPlayerController() {
    }

    /**
     * ensureControllerLayout must run first so that the later findViewById calls can see the
     * custom controller ids. updateMuteUi runs last so the icon and seek bar match the player's
     * current volume.
     */
    public static void configure(Context context, PlayerView playerView) {
        ensureControllerLayout(playerView);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setArtworkDisplayMode(PlayerView.ARTWORK_DISPLAY_MODE_FIT);
        playerView.setUseController(true);
        playerView.setControllerHideOnTouch(true);
        playerView.setControllerShowTimeoutMs(CONTROLLER_HIDE_DELAY_MS);
        playerView.setControllerAutoShow(true);
        Drawable artwork = AppCompatResources.getDrawable(context, R.drawable.default_video_artwork);
        if (artwork != null) {
            playerView.setDefaultArtwork(artwork);
        }
        bindPlaybackButtons(playerView);
        bindNavigationButtons(playerView);
        bindVolumeControls(playerView);
        bindLiveButton(playerView);
        bindDefaultVisibility(playerView);
        updateMuteUi(playerView);
    }

    /**
     * Shows the pause icon when playWhenReady is set and playback has not ended, so buffering also
     * shows pause. Any state other than ready-and-playing pins the controller on screen.
     */
    public static void updatePlaybackUi(PlayerView playerView, int playbackState, boolean playWhenReady) {
        ImageButton exoPlayPause = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        ImageButton bottomPlayPause = playerView.findViewById(R.id.btn_bottom_play_pause);
        int iconRes = playWhenReady && playbackState != Player.STATE_ENDED
                ? R.drawable.ic_netflix_pause
                : R.drawable.ic_youtube_play;
        if (exoPlayPause != null) {
            exoPlayPause.setImageResource(iconRes);
        }
        if (bottomPlayPause != null) {
            bottomPlayPause.setImageResource(iconRes);
        }
        if (playWhenReady && playbackState == Player.STATE_READY) {
            playerView.setControllerShowTimeoutMs(CONTROLLER_HIDE_DELAY_MS);
        } else {
            // In media3, a show timeout of 0 keeps the controller visible until the user hides it,
            // for example while paused or buffering.
            playerView.setControllerShowTimeoutMs(0);
            playerView.showController();
        }
        updateMuteUi(playerView);
        updateLiveUi(playerView);
    }

    /**
     * Live mode hides every seeking control: the progress bar, position and duration text, the
     * bottom play/pause row and rewind/fast-forward. It shows the live button and tags it with the
     * live flag. On-demand mode reverses this.
     */
    public static void applyLiveMode(PlayerView playerView, boolean isLiveMedia) {
        setVisibility(playerView, isLiveMedia ? View.GONE : View.VISIBLE,
                androidx.media3.ui.R.id.exo_progress, androidx.media3.ui.R.id.exo_position,
                androidx.media3.ui.R.id.exo_duration,
                R.id.tv_time_separator);
        // Forces these controls visible in both modes. This also brings back the subtitle and
        // settings buttons, which the visibility listener leaves untouched while they are GONE.
        setVisibility(playerView, View.VISIBLE,
                R.id.btn_controller_audio, R.id.seek_controller_volume,
                R.id.btn_controller_subtitle, R.id.btn_controller_settings,
                R.id.btn_controller_fullscreen);
        setVisibility(playerView, isLiveMedia ? View.GONE : View.VISIBLE,
                R.id.btn_bottom_play_pause, R.id.exo_progress_row);

        View rewind = playerView.findViewById(androidx.media3.ui.R.id.exo_rew);
        if (rewind != null) {
            rewind.setVisibility(isLiveMedia ? View.GONE : View.VISIBLE);
        }
        View fastForward = playerView.findViewById(androidx.media3.ui.R.id.exo_ffwd);
        if (fastForward != null) {
            fastForward.setVisibility(isLiveMedia ? View.GONE : View.VISIBLE);
        }

        TextView liveButton = playerView.findViewById(R.id.btn_controller_live);
        if (liveButton != null) {
            liveButton.setVisibility(isLiveMedia ? View.VISIBLE : View.GONE);
            liveButton.setTag(isLiveMedia);
        }
        // Must follow the visibility change above, because updateLiveUi returns early unless the
        // live button is visible.
        updateLiveUi(playerView);
        playerView.setShowPreviousButton(false);
        playerView.setShowNextButton(false);
        playerView.setShowRewindButton(!isLiveMedia);
        playerView.setShowFastForwardButton(!isLiveMedia);
        playerView.showController();
    }

    public static void release() {
        MAIN_HANDLER.removeCallbacksAndMessages(null);
    }

    public static boolean isLiveEdge(long offsetMs) {
        return NeoPlayerState.isLiveEdge(offsetMs);
    }

    /**
     * The settings button serves as the marker that the custom layout is already inflated. Any
     * exception from the reflective call is swallowed, leaving the current layout; lookups for
     * custom ids then return null and those bindings are skipped.
     */
    private static void ensureControllerLayout(PlayerView playerView) {
        if (playerView.findViewById(R.id.btn_controller_settings) != null) {
            return;
        }
        // Swap in the custom controller layout reflectively when the inflated one lacks it.
        try {
            playerView.getClass()
                    .getMethod("setControllerLayoutId", int.class)
                    .invoke(playerView, R.layout.exo_controller_neo);
        } catch (Exception ignored) {
        }
    }

    private static void bindPlaybackButtons(PlayerView playerView) {
        ImageButton exoPlayPause = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        ImageButton bottomPlayPause = playerView.findViewById(R.id.btn_bottom_play_pause);
        View rewind = playerView.findViewById(androidx.media3.ui.R.id.exo_rew);
        View fastForward = playerView.findViewById(androidx.media3.ui.R.id.exo_ffwd);
        if (exoPlayPause != null) {
            exoPlayPause.setBackgroundResource(android.R.color.transparent);
            exoPlayPause.setOnClickListener(v -> togglePlayPause(playerView));
        }
        if (bottomPlayPause != null) {
            bottomPlayPause.setBackgroundResource(android.R.color.transparent);
            bottomPlayPause.setOnClickListener(v -> togglePlayPause(playerView));
        }
        if (rewind != null) {
            rewind.setOnClickListener(v -> {
                Player player = playerView.getPlayer();
                if (player == null) {
                    return;
                }
                // Steps back 10 s, clamped at 0.
                player.seekTo(Math.max(0L, player.getCurrentPosition() - 10000L));
                pulse(v);
            });
        }
        if (fastForward != null) {
            fastForward.setOnClickListener(v -> {
                Player player = playerView.getPlayer();
                if (player == null) {
                    return;
                }
                long duration = player.getDuration();
                long position = player.getCurrentPosition() + 10000L;
                // Steps forward 10 s, capped at the duration only when it is known. For example,
                // duration 60000 and position 55000 seek to 60000, while an unset duration seeks
                // to 65000 unchanged.
                player.seekTo(duration == C.TIME_UNSET || duration <= 0L ? position : Math.min(duration, position));
                pulse(v);
            });
        }
    }

    private static void bindNavigationButtons(PlayerView playerView) {
        View back = playerView.findViewById(R.id.btn_controller_back);
        if (back != null) {
            // Uses the back dispatcher when available so that registered back callbacks run. A
            // plain Activity is simply finished.
            back.setOnClickListener(v -> {
                Context context = playerView.getContext();
                if (context instanceof ComponentActivity) {
                    ((ComponentActivity) context).getOnBackPressedDispatcher().onBackPressed();
                } else if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            });
        }
    }

    private static void bindVolumeControls(PlayerView playerView) {
        ImageButton muteButton = playerView.findViewById(R.id.btn_controller_audio);
        SeekBar volumeSeek = playerView.findViewById(R.id.seek_controller_volume);
        if (muteButton != null) {
            muteButton.setOnClickListener(v -> toggleMute(playerView));
        }
        if (volumeSeek == null) {
            return;
        }
        // Progress 0–100 maps to player volume progress/100, so 40 gives 0.4.
        volumeSeek.setMax(100);
        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores changes not made by the user. Otherwise the setProgress calls in
                // toggleMute and updateMuteUi would write back into the player.
                if (!fromUser) {
                    return;
                }
                Player player = playerView.getPlayer();
                if (player == null) {
                    return;
                }
                float volume = progress / 100f;
                player.setVolume(volume);
                // Records a non-zero volume so that a later unmute restores it.
                if (volume > 0f && muteButton != null) {
                    muteButton.setTag(volume);
                }
                updateMuteUi(playerView);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                playerView.showController();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                playerView.showController();
            }
        });
    }

    private static void bindLiveButton(PlayerView playerView) {
        TextView liveButton = playerView.findViewById(R.id.btn_controller_live);
        if (liveButton == null) {
            return;
        }
        liveButton.setOnClickListener(v -> {
            Player player = playerView.getPlayer();
            if (player == null) {
                return;
            }
            // Jumps to the current item's default position and resumes, then refreshes the live
            // button's look.
            player.seekToDefaultPosition();
            player.play();
            updateLiveUi(playerView);
            playerView.showController();
        });
    }

    private static void bindDefaultVisibility(PlayerView playerView) {
        // Hides the overlay chrome at setup time. The listener below shows or hides it as the
        // controller appears and disappears.
        setVisibility(playerView, View.GONE,
                R.id.player_scrim, R.id.player_top_bar, R.id.btn_controller_back,
                R.id.btn_controller_cast, R.id.btn_controller_settings,
                R.id.btn_controller_audio, R.id.seek_controller_volume,
                R.id.btn_controller_subtitle, R.id.btn_controller_fullscreen,
                R.id.tv_controller_resize);
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            // Any visibility other than VISIBLE, such as INVISIBLE, is mapped to GONE.
            int visible = visibility == View.VISIBLE ? View.VISIBLE : View.GONE;
            setVisibility(playerView, visible,
                    R.id.player_scrim, R.id.player_top_bar,
                    R.id.btn_controller_back, R.id.btn_controller_cast,
                    R.id.btn_controller_audio, R.id.seek_controller_volume,
                    R.id.btn_controller_fullscreen);
            // Settings, subtitle and resize change only while they are not GONE. A GONE value, set
            // at setup or when the controller hides, therefore persists until other code such as
            // applyLiveMode makes them visible.
            View settings = playerView.findViewById(R.id.btn_controller_settings);
            if (settings != null && settings.getVisibility() != View.GONE) {
                settings.setVisibility(visible);
            }
            View subtitle = playerView.findViewById(R.id.btn_controller_subtitle);
            if (subtitle != null && subtitle.getVisibility() != View.GONE) {
                subtitle.setVisibility(visible);
            }
            View resize = playerView.findViewById(R.id.tv_controller_resize);
            if (resize != null && resize.getVisibility() != View.GONE) {
                resize.setVisibility(visible);
            }
        });
    }

    /**
     * Chooses the action by isPlaying, which is false while buffering, so a click during buffering
     * calls play. The icons are refreshed directly instead of waiting for a player callback.
     */
    private static void togglePlayPause(PlayerView playerView) {
        Player player = playerView.getPlayer();
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
        updatePlaybackUi(playerView, player.getPlaybackState(), player.getPlayWhenReady());
    }

    /**
     * Volumes at or below 0.01 count as muted. Unmuting restores the tagged volume, or 1 if the
     * tag is missing or not positive. Example: at 0.4 the tag becomes 0.4 and volume goes to 0, so
     * the seek bar shows 0; the next click restores 0.4 and the seek bar shows 40.
     */
    private static void toggleMute(PlayerView playerView) {
        Player player = playerView.getPlayer();
        ImageButton muteButton = playerView.findViewById(R.id.btn_controller_audio);
        SeekBar volumeSeek = playerView.findViewById(R.id.seek_controller_volume);
        if (player == null) {
            return;
        }
        float volume = player.getVolume();
        if (volume <= 0.01f) {
            float restore = muteButton != null && muteButton.getTag() instanceof Float
                    ? (Float) muteButton.getTag()
                    : DEFAULT_RESTORE_VOLUME;
            player.setVolume(restore <= 0f ? DEFAULT_RESTORE_VOLUME : restore);
        } else {
            if (muteButton != null) {
                muteButton.setTag(volume);
            }
            player.setVolume(0f);
        }
        if (volumeSeek != null) {
            volumeSeek.setProgress(Math.round(player.getVolume() * 100f));
        }
        updateMuteUi(playerView);
    }

    /**
     * With no player, full volume is assumed. The seek bar is not moved while pressed so it does
     * not fight the user's drag, and it is updated only when its value differs.
     */
    private static void updateMuteUi(PlayerView playerView) {
        Player player = playerView.getPlayer();
        ImageButton muteButton = playerView.findViewById(R.id.btn_controller_audio);
        SeekBar volumeSeek = playerView.findViewById(R.id.seek_controller_volume);
        if (muteButton == null) {
            return;
        }
        float volume = player == null ? 1f : player.getVolume();
        if (volume > 0.01f) {
            muteButton.setTag(volume);
        }
        muteButton.setImageResource(volume <= 0.01f
                ? R.drawable.ic_player_volume_off
                : R.drawable.ic_player_volume);
        muteButton.setAlpha(volume <= 0.01f ? 0.72f : 1f);
        if (volumeSeek != null && !volumeSeek.isPressed()) {
            int next = Math.round(volume * 100f);
            if (volumeSeek.getProgress() != next) {
                volumeSeek.setProgress(next);
            }
        }
    }

    /**
     * Treats a missing player or a non-live item as being at the live edge, so the button shows as
     * selected. It is dimmed to 0.76 alpha only when the player is behind the live edge.
     */
    private static void updateLiveUi(PlayerView playerView) {
        TextView liveButton = playerView.findViewById(R.id.btn_controller_live);
        if (liveButton == null || liveButton.getVisibility() != View.VISIBLE) {
            return;
        }
        Player player = playerView.getPlayer();
        boolean liveEdge = player == null
                || !player.isCurrentMediaItemLive()
                || isLiveEdge(player.getCurrentLiveOffset());
        liveButton.setSelected(liveEdge);
        liveButton.setAlpha(liveEdge ? 1f : 0.76f);
    }

    /**
     * Ids missing from the current layout are skipped silently.
     */
    private static void setVisibility(PlayerView playerView, int visibility, int... ids) {
        for (int id : ids) {
            View view = playerView.findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * A brief press feedback: alpha fades to 0.58 over 90 ms, then back to 1 over 120 ms.
     */
    private static void pulse(View view) {
        view.animate()
                .alpha(0.58f)
                .setDuration(90L)
                .withEndAction(() -> view.animate().alpha(1f).setDuration(120L).start())
                .start();
    }
}
