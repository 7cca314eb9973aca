/*
 * Plays a stream inside a fragment. For each candidate URL it uses either an ExoPlayer, with an
 * optional IMA ads loader, or an HTML player in a WebView, and it fails over through the candidate
 * list. loadSelected builds that list from the chosen language and quality. loadCurrentSource then
 * picks the path for each URL, and for some live playlists it first resolves redirects on a
 * background thread. Apart from a live player falling behind its window, every failure signal goes
 * through retryCurrentSource and then tryNextSource: player and WebView errors, JavaScript bridge
 * errors, a 20-second source timeout and a stall watchdog. All timers and resolve results run on
 * one main-thread Handler, and a request token plus the paused flag keep stale or background work
 * from starting playback.
 */
package com.app.fragment;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;
import androidx.mediarouter.app.MediaRouteButton;

import com.app.item.ItemPlayer;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.util.Events;
import com.app.util.ExoPlaybackUtil;
import com.app.util.FluidPlayerUtil;
import com.app.util.GlobalBus;
import com.app.util.StreamVariantUtil;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;

public class TVExoPlayerFragment extends Fragment {
    private static final String ARG_STREAM_URL = "streamUrl";
    private static final String ARG_PLAYER_DATA = "playerData";
    /**
     * Used in two ways: as the time a source has to reach READY, or a page to finish, after
     * loading or buffering starts, and as the interval between stall-watchdog checks.
     */
    private static final long SOURCE_RETRY_TIMEOUT_MS = 20000L;
    /**
     * A check counts as stalled when the position has moved by no more than this since the
     * previous check. From 10000 ms to 12000 ms counts as stalled, while reaching 12600 ms resets
     * the count.
     */
    private static final long PLAYBACK_STALL_TOLERANCE_MS = 2500L;
    /**
     * Two stalled checks in a row, each 20 seconds apart, trigger retry or failover. A frozen
     * READY player is therefore acted on about 40 seconds after the watchdog starts.
     */
    private static final int MAX_STALL_CHECKS_BEFORE_FAILOVER = 2;
    /**
     * Compared against currentSourceRetryAttempts in retryCurrentSource. With 1, each source gets
     * one in-place retry before tryNextSource moves on.
     */
    private static final int MAX_CURRENT_SOURCE_RETRY_ATTEMPTS = 1;

    private boolean isFullScr = false;
    private PlayerView exoPlayerView;
    private WebView webView;
    private ProgressBar progressBar;
    private Button btnTryAgain;
    private ImageView imgFull;
    private ImageView imgSetting;
    private ImageView controllerFull;
    private ImageView controllerSetting;
    private ImageView controllerAudio;
    private View controllerTopBar;
    private View controllerBack;
    private MediaRouteButton controllerCast;
    private TextView controllerResize;
    private TextView controllerLive;
    private SeekBar controllerVolume;

    private ExoPlayer exoPlayer;
    private ImaAdsLoader imaAdsLoader;
    private ItemPlayer itemPlayer;
    /**
     * True selects RESIZE_MODE_FIT and false RESIZE_MODE_ZOOM in applyResizeMode. It is toggled by
     * the resize control and shown by updateResizeModeLabel.
     */
    private boolean isVideoSizedFullscreen = true;
    /**
     * Starts at 16:9, so a first 1920x1080 video (1.7778) is not reported to the listener, because
     * it differs from this value by less than 0.01.
     */
    private float lastReportedAspectRatio = 16f / 9f;
    /**
     * Main-thread handler shared by the source timeout, the stall watchdog and redirect-resolver
     * results. All of them run on the UI thread and can be cancelled with removeCallbacks.
     */
    private final Handler sourceRetryHandler = new Handler(Looper.getMainLooper());
    /**
     * Ordered candidate URLs for the current language and quality. currentSourceIndex points at
     * the one being played and only moves forward, through tryNextSource.
     */
    private final ArrayList<String> currentSourceUrls = new ArrayList<>();
    private int currentSourceIndex = 0;
    private String selectedLanguage = "PADRAO";
    private String selectedQuality = "AUTO";
    /**
     * Last non-zero volume slider value, 0 to 100, which toggleMute restores when unmuting.
     */
    private int previousVolumeProgress = 100;
    /**
     * Incremented on every new resolve and by tryNextSource, releasePlayer and stopPlayback. A
     * redirect result is applied only if its token still matches this value.
     */
    private int liveResolveRequestToken = 0;
    /**
     * Hides the loading spinner in setLoadingIndicatorVisible and decides whether the live button
     * and behind-live-window recovery apply. It is recomputed for each URL played.
     */
    private boolean currentSourceIsLive = true;
    private final Runnable sourceTimeoutRunnable = this::handleSourceTimeout;
    private final Runnable playbackStallRunnable = this::checkPlaybackStall;
    /**
     * Position at the last stall check, or C.TIME_UNSET while the watchdog is stopped.
     */
    private long lastPlaybackPositionMs = C.TIME_UNSET;
    private int playbackStallChecks = 0;
    private int currentSourceRetryAttempts = 0;
    private boolean isPlaybackPaused = false;
    /**
     * Set when a failover or a resolved redirect arrives while paused. onResume then calls
     * loadCurrentSource once and clears it.
     */
    private boolean reloadSourceOnResume = false;
    private OnVideoAspectRatioChangedListener onVideoAspectRatioChangedListener;

    /**
     * Receives the display aspect ratio of the playing video, width over height with the pixel
     * aspect applied. It is called only when the ratio moves by at least 0.01 from the last
     * reported value.
     */
    public interface OnVideoAspectRatioChangedListener {
        void onVideoAspectRatioChanged(float aspectRatio);
    }

    /**
     * Wraps a single URL. onCreateView turns it into an ItemPlayer with that URL as its default,
     * or an empty string if the argument is missing.
     */
    public static TVExoPlayerFragment newInstance(String streamUrl) {
        TVExoPlayerFragment fragment = new TVExoPlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STREAM_URL, streamUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passes the full item. When it is present, the plain URL argument is not read.
     */
    public static TVExoPlayerFragment newInstance(ItemPlayer itemPlayer) {
        TVExoPlayerFragment fragment = new TVExoPlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PLAYER_DATA, itemPlayer);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnVideoAspectRatioChangedListener(OnVideoAspectRatioChangedListener listener) {
        onVideoAspectRatioChangedListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exo_player, container, false);
        // Registered here and unregistered in onDestroyView; the getFullScreen subscriber depends
        // on it.
        GlobalBus.getBus().register(this);

        // Without arguments, or with only a URL, a fresh ItemPlayer is built, so itemPlayer is
        // never null after this block.
        if (getArguments() != null) {
            itemPlayer = getArguments().getParcelable(ARG_PLAYER_DATA);
            if (itemPlayer == null) {
                itemPlayer = new ItemPlayer();
                itemPlayer.setDefaultUrl(getArguments().getString(ARG_STREAM_URL, ""));
            }
        } else {
            itemPlayer = new ItemPlayer();
        }

        exoPlayerView = view.findViewById(R.id.exoPlayerView);
        webView = view.findViewById(R.id.webPlayer);
        progressBar = view.findViewById(R.id.progressBar);
        btnTryAgain = view.findViewById(R.id.btn_try_again);
        imgFull = view.findViewById(R.id.img_full_scr);
        imgSetting = view.findViewById(R.id.img_setting);
        // These controls come from the PlayerView's controller layout and may be absent, which is
        // why each one is null-checked before use.
        controllerFull = exoPlayerView.findViewById(R.id.btn_controller_fullscreen);
        controllerSetting = exoPlayerView.findViewById(R.id.btn_controller_settings);
        controllerAudio = exoPlayerView.findViewById(R.id.btn_controller_audio);
        controllerTopBar = exoPlayerView.findViewById(R.id.player_top_bar);
        controllerBack = exoPlayerView.findViewById(R.id.btn_controller_back);
        controllerCast = exoPlayerView.findViewById(R.id.btn_controller_cast);
        controllerResize = exoPlayerView.findViewById(R.id.tv_controller_resize);
        controllerLive = exoPlayerView.findViewById(R.id.btn_controller_live);
        controllerVolume = exoPlayerView.findViewById(R.id.seek_controller_volume);

        // The fragment-level fullscreen and settings icons start hidden. imgFull is shown only on
        // the WebView path.
        imgFull.setVisibility(View.GONE);
        imgSetting.setVisibility(View.GONE);
        FluidPlayerUtil.configureWebView(webView);
        // Exposes PlayerBridge to the page as AndroidBridge so the HTML player can report errors.
        // It is removed again in onDestroyView.
        webView.addJavascriptInterface(new PlayerBridge(), "AndroidBridge");
        setupCastButton();

        // Order matters here. The selection must exist before loadSelected builds the candidate
        // list, and the WebView clients and click handlers are attached before the first load can
        // report progress or errors.
        ensureInitialSelection();
        updateResizeModeLabel();
        bindWebView();
        bindActions();
        loadSelected();
        return view;
    }

    private void ensureInitialSelection() {
        // Picks a starting language from the item, then a quality derived from the item, that
        // language and four of the item's URLs. syncStreamVariantSelection corrects either value
        // later if needed.
        selectedLanguage = StreamVariantUtil.resolveInitialLanguage(itemPlayer);
        selectedQuality = StreamVariantUtil.resolveInitialQuality(
                itemPlayer,
                selectedLanguage,
                itemPlayer.getDefaultUrl(),
                itemPlayer.getQuality480(),
                itemPlayer.getQuality720(),
                itemPlayer.getQuality1080()
        );
    }

    private void bindWebView() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Only a finished page while the WebView path is active counts as success. It
                // resets currentSourceRetryAttempts and cancels the timeout scheduled by
                // loadCurrentSource.
                if (progress == 100 && webView.getVisibility() == View.VISIBLE) {
                    currentSourceRetryAttempts = 0;
                    cancelSourceTimeout();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!retryCurrentSource()) {
                    tryNextSource();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource errors are ignored, so one failing asset on the page does not
                // abandon the source. A null request is treated as the main frame.
                if (request == null || request.isForMainFrame()) {
                    if (!retryCurrentSource()) {
                        tryNextSource();
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // The same rule applies to HTTP status errors: only the main page, or an unknown
                // request, triggers retry or failover.
                if (request == null || request.isForMainFrame()) {
                    if (!retryCurrentSource()) {
                        tryNextSource();
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancels the load for every certificate error. No retry is started here, so only
                // the other error callbacks or the source timeout move on.
                handler.cancel();
            }
        });
    }

    private void bindActions() {
        imgFull.setOnClickListener(v -> toggleFullscreen());
        if (controllerFull != null) {
            controllerFull.setOnClickListener(v -> toggleFullscreen());
        }
        if (controllerSetting != null) {
            controllerSetting.setOnClickListener(v -> settingOpen());
        }
        if (controllerAudio != null) {
            controllerAudio.setOnClickListener(v -> toggleMute());
        }
        if (controllerResize != null) {
            controllerResize.setOnClickListener(v -> toggleResizeMode());
        }
        if (controllerLive != null) {
            controllerLive.setOnClickListener(v -> seekToLiveEdge());
        }
        if (controllerBack != null) {
            controllerBack.setOnClickListener(v -> {
                // In fullscreen, back first leaves fullscreen. Otherwise it is passed to the
                // activity's back dispatcher.
                if (isFullScr) {
                    toggleFullscreen();
                } else if (getActivity() != null) {
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            });
        }
        if (controllerVolume != null) {
            // The slider runs from 0 to 100 and maps linearly to player volume, so 40 sets 0.4.
            controllerVolume.setMax(100);
            controllerVolume.setProgress(100);
            controllerVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A value of 0 leaves the saved level alone. Dragging from 40 down to 0 and
                    // then unmuting restores 0.4.
                    previousVolumeProgress = progress > 0 ? progress : previousVolumeProgress;
                    if (exoPlayer != null) {
                        exoPlayer.setVolume(progress / 100f);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        // Restarts from the first candidate of the current selection, not from the source that
        // failed last.
        btnTryAgain.setOnClickListener(v -> {
            btnTryAgain.setVisibility(View.GONE);
            setLoadingIndicatorVisible(true);
            loadSelected();
        });
    }

    private void loadSelected() {
        // Normalizes the selection first, so the candidate list is resolved for a language and
        // quality the item actually offers.
        syncStreamVariantSelection();
        currentSourceUrls.clear();
        currentSourceUrls.addAll(itemPlayer.resolveCandidateStreamUrls(selectedLanguage, selectedQuality));
        // A new list resets the index, the retry budget and the stall baseline.
        currentSourceIndex = 0;
        currentSourceRetryAttempts = 0;
        lastPlaybackPositionMs = C.TIME_UNSET;
        loadCurrentSource();
    }

    private void loadCurrentSource() {
        // With no candidates, or an index past the end, this shows the retry button without
        // touching the current player.
        if (currentSourceUrls.isEmpty() || currentSourceIndex < 0 || currentSourceIndex >= currentSourceUrls.size()) {
            showRetry();
            return;
        }

        // A URL that normalizes to empty is skipped by moving to the next candidate. A run of such
        // entries recurses once per entry until a usable one is found or the list ends.
        String currentUrl = ExoPlaybackUtil.normalizeUrl(currentSourceUrls.get(currentSourceIndex));
        if (TextUtils.isEmpty(currentUrl)) {
            tryNextSource();
            return;
        }

        // Computed before the spinner is shown, since setLoadingIndicatorVisible hides it for live
        // sources.
        currentSourceIsLive = isLiveSource(currentUrl);
        setLoadingIndicatorVisible(true);
        btnTryAgain.setVisibility(View.GONE);

        // WebView path. The ExoPlayer is released first, which also invalidates any pending
        // redirect resolve, and the page is then loaded from generated HTML.
        if (ExoPlaybackUtil.shouldUseWebFallback(currentUrl)) {
            releasePlayer();
            exoPlayerView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            imgFull.setVisibility(View.VISIBLE);
            String html = FluidPlayerUtil.buildFluidHtml(currentUrl, false);
            webView.loadDataWithBaseURL("http://localhost/", html, "text/html", "utf-8", null);
            // The WebView has no buffering states, so this timeout is what ends a page that stays
            // loading without reporting an error.
            scheduleSourceTimeout();
            return;
        }

        // Qualifying live playlists are resolved on a background thread first. playWithExo is then
        // called from the handler.
        if (shouldResolveLiveRedirect(currentUrl)) {
            resolveLiveRedirectAndPlay(currentUrl);
            return;
        }

        playWithExo(currentUrl);
    }

    private boolean shouldResolveLiveRedirect(String url) {
        if (!isLiveSource(url)) {
            return false;
        }
        if (hasEmbeddedCredentials(url) || hasAuthToken(url)) {
            return false;
        }
        String normalized = url.toLowerCase(Locale.US);
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            return false;
        }
        return normalized.contains(".m3u8");
    }

    private boolean hasAuthToken(String url) {
        // Case-insensitive substring test, so any parameter whose name ends in one of these also
        // matches, for example mytoken=1.
        String normalized = url.toLowerCase(Locale.US);
        return normalized.contains("token=")
                || normalized.contains("auth=")
                || normalized.contains("wmsauthsign=")
                || normalized.contains("signature=");
    }

    private boolean hasEmbeddedCredentials(String url) {
        // Credentials count in three forms: user info before the host, a username and password
        // pair among the query parameters, or a path that looksLikeCredentialPath accepts.
        Uri uri = Uri.parse(url);
        if (!TextUtils.isEmpty(uri.getUserInfo())) {
            return true;
        }

        String username = firstNonEmpty(
                uri.getQueryParameter("username"),
                uri.getQueryParameter("user"),
                uri.getQueryParameter("usr"),
                uri.getQueryParameter("login")
        );
        String password = firstNonEmpty(
                uri.getQueryParameter("password"),
                uri.getQueryParameter("pass"),
                uri.getQueryParameter("pwd")
        );
        // Both parts are needed. ?user=a alone falls through to the path check.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            return true;
        }

        return looksLikeCredentialPath(uri.getPath());
    }

    // Detects paths of the form /{live|movie|series}/<user>/<pass>/...
    private boolean looksLikeCredentialPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // Empty pieces from the leading slash or from doubled slashes are dropped, so
        // /live//u1/p1/1.ts gives live, u1, p1, 1.ts.
        String[] rawSegments = path.split("/");
        ArrayList<String> segments = new ArrayList<>();
        for (String rawSegment : rawSegments) {
            if (!TextUtils.isEmpty(rawSegment)) {
                segments.add(rawSegment);
            }
        }

        // The root needs two segments after it. /live/u1/p1/1.ts matches at index 0, while
        // /live/stream.m3u8 has only two segments and never enters the loop.
        for (int i = 0; i + 2 < segments.size(); i++) {
            String root = segments.get(i).toLowerCase(Locale.US);
            if (!"live".equals(root) && !"movie".equals(root) && !"series".equals(root)) {
                continue;
            }

            String username = segments.get(i + 1);
            String password = segments.get(i + 2);
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when every value is null or empty, which callers test with TextUtils.isEmpty.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Runs resolveLiveRedirectUrl off the main thread, then hands the result back through
     * sourceRetryHandler, so the player is always built on the UI thread.
     */
    private void resolveLiveRedirectAndPlay(String originalUrl) {
        // Each resolve gets a token. tryNextSource, releasePlayer and stopPlayback all bump
        // liveResolveRequestToken, so a result arriving after any of them is dropped.
        final int requestToken = ++liveResolveRequestToken;
        new Thread(() -> {
            String resolvedUrl = resolveLiveRedirectUrl(originalUrl);
            sourceRetryHandler.post(() -> {
                // Ignore results of requests superseded by a newer load. One that arrives while
                // paused is resolved again on resume.
                if (!isAdded() || requestToken != liveResolveRequestToken) {
                    return;
                }
                if (isPlaybackPaused) {
                    reloadSourceOnResume = true;
                    return;
                }
                // An empty result falls back to the original URL.
                playWithExo(TextUtils.isEmpty(resolvedUrl) ? originalUrl : resolvedUrl);
            });
        }, "tv-live-url-resolver").start();
    }

    /**
     * Makes one GET that follows redirects and returns the final URL. Any status outside 200 to
     * 399, or any exception, returns originalUrl instead.
     */
    private String resolveLiveRedirectUrl(String originalUrl) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(originalUrl).openConnection();
            connection.setInstanceFollowRedirects(true);
            // Connect and read timeouts of 15 and 20 seconds bound how long the resolver thread
            // can block.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.210 Mobile Safari/537.36");
            connection.connect();

            int status = connection.getResponseCode();
            if (status < 200 || status >= 400) {
                return originalUrl;
            }

            // Once the response code has been read, getURL reflects any redirects that were
            // followed, so a 302 to another host returns that host's URL.
            inputStream = connection.getInputStream();
            return connection.getURL() != null ? connection.getURL().toString() : originalUrl;
        } catch (Exception ignored) {
            return originalUrl;
        } finally {
            // The stream and the connection are closed in every outcome, including the early
            // returns.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void playWithExo(String url) {
        // Shows the player view and hides the WebView and its fullscreen icon before any player
        // exists.
        webView.setVisibility(View.GONE);
        exoPlayerView.setVisibility(View.VISIBLE);
        imgFull.setVisibility(View.GONE);

        // Releases any previous player and ads loader, and bumps the resolve token, before a new
        // player is built.
        releasePlayer();
        // Recomputed because a resolved redirect may point at a different URL than the candidate.
        currentSourceIsLive = isLiveSource(url);
        setLoadingIndicatorVisible(true);

        String resolvedAdTag = ExoPlaybackUtil.resolveAdTagUrl(
                MyApplication.getInstance().getPlayerSettings(),
                itemPlayer.getVastTagUrl()
        );

        // An ads loader is created only when an ad tag resolves from the app settings or the item.
        // Otherwise buildPlayer receives null.
        if (!TextUtils.isEmpty(resolvedAdTag)) {
            imaAdsLoader = new ImaAdsLoader.Builder(requireContext())
                    .build();
        }

        exoPlayer = ExoPlaybackUtil.buildPlayer(requireContext(), exoPlayerView, imaAdsLoader, true);
        exoPlayerView.setPlayer(exoPlayer);
        ExoPlaybackUtil.applyLiveUiMode(exoPlayerView, currentSourceIsLive);
        applyResizeMode();
        // Mirrors the controller's visibility onto the custom buttons. The live button shows only
        // for live sources, and settings only when hasSettingOptions finds something to choose.
        exoPlayerView.setControllerVisibilityListener((PlayerControlView.VisibilityListener) visibility -> {
            int screenVisibility = visibility == View.VISIBLE ? View.VISIBLE : View.GONE;
            imgFull.setVisibility(View.GONE);
            if (controllerTopBar != null) {
                controllerTopBar.setVisibility(screenVisibility);
            }
            if (controllerBack != null) {
                controllerBack.setVisibility(screenVisibility);
            }
            if (controllerFull != null) {
                controllerFull.setVisibility(screenVisibility);
            }
            if (controllerResize != null) {
                controllerResize.setVisibility(screenVisibility);
            }
            if (controllerLive != null) {
                controllerLive.setVisibility(currentSourceIsLive ? screenVisibility : View.GONE);
            }
            if (controllerVolume != null) {
                controllerVolume.setVisibility(screenVisibility);
            }
            if (controllerAudio != null) {
                controllerAudio.setVisibility(screenVisibility);
            }
            if (controllerCast != null) {
                controllerCast.setVisibility(screenVisibility);
            }
            if (controllerSetting != null) {
                controllerSetting.setVisibility(hasSettingOptions() ? screenVisibility : View.GONE);
            }
        });

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // BUFFERING restarts the 20-second timeout and stops the stall watchdog, so a slow
                // rebuffer is timed by the timeout rather than counted as a stall.
                if (playbackState == Player.STATE_BUFFERING) {
                    setLoadingIndicatorVisible(true);
                    stopPlaybackStallWatchdog();
                    scheduleSourceTimeout();
                } else if (playbackState == Player.STATE_READY) {
                    // READY is the success signal. It restores the retry budget, clears the
                    // timeout and starts the watchdog from the current position.
                    currentSourceRetryAttempts = 0;
                    cancelSourceTimeout();
                    setLoadingIndicatorVisible(false);
                    notifyAspectRatio(exoPlayer.getVideoSize());
                    exoPlayerView.showController();
                    syncVolumeUi();
                    startPlaybackStallWatchdog();
                } else if (playbackState == Player.STATE_ENDED) {
                    // ENDED clears both timers, and IDLE only stops the watchdog.
                    cancelSourceTimeout();
                    stopPlaybackStallWatchdog();
                } else if (playbackState == Player.STATE_IDLE) {
                    stopPlaybackStallWatchdog();
                }
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                notifyAspectRatio(videoSize);
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // Timers stop first. A live stream that fell behind its window rejoins at the live
                // edge without spending a retry, and every other error goes through retry and then
                // failover.
                stopPlaybackStallWatchdog();
                cancelSourceTimeout();
                if (recoverBehindLiveWindow(error)) {
                    return;
                }
                if (!retryCurrentSource()) {
                    tryNextSource();
                }
            }
        });

        exoPlayer.setMediaItem(ExoPlaybackUtil.buildMediaItem(url, null, resolvedAdTag, currentSourceIsLive));
        exoPlayer.prepare();
        exoPlayer.play();
    }

    /**
     * Language and quality are edited on copies held in one-element arrays, so the inner dialogs
     * can change them. Nothing is applied until OK.
     */
    private void settingOpen() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireActivity(), R.style.YoutubeBottomSheetDialog);
        View view = requireActivity().getLayoutInflater().inflate(R.layout.layout_player_setting, null);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();

        LinearLayout qualityLayout = view.findViewById(R.id.lytQuality);
        LinearLayout qualityTrackLayout = view.findViewById(R.id.lytQualityTrack);
        LinearLayout speedLayout = view.findViewById(R.id.lytSpeed);
        LinearLayout subtitleLayout = view.findViewById(R.id.lytSubTitles);
        LinearLayout audioTrackLayout = view.findViewById(R.id.lytAudio);
        MaterialButton qualityTrackButton = view.findViewById(R.id.btnQualityTrack);
        MaterialButton languageButton = view.findViewById(R.id.btnAudioTrack);
        MaterialButton btnOk = view.findViewById(R.id.btnOk);
        MaterialButton btnCancel = view.findViewById(R.id.btnCancel);

        // Only the quality and language rows are used; the quality, speed and subtitle rows stay
        // hidden.
        qualityLayout.setVisibility(View.GONE);
        speedLayout.setVisibility(View.GONE);
        subtitleLayout.setVisibility(View.GONE);
        final String[] selectedLanguageHolder = new String[]{selectedLanguage};
        final String[] selectedQualityHolder = new String[]{selectedQuality};

        boolean hasExplicitQualityOptions = hasExplicitQualityOptions();
        // Track-based quality is offered only when the item has no explicit quality list and the
        // player currently has a supported video track.
        boolean hasQualityTracks = !hasExplicitQualityOptions && hasTrackType(C.TRACK_TYPE_VIDEO);
        qualityTrackLayout.setVisibility(hasExplicitQualityOptions || hasQualityTracks ? View.VISIBLE : View.GONE);
        qualityTrackButton.setText(getCurrentQualityLabel());
        qualityTrackButton.setOnClickListener(v -> {
            // Explicit qualities are chosen from the list for the pending language. Otherwise the
            // sheet closes and the player's own track dialog applies its choice at once, outside
            // the OK step.
            if (hasExplicitQualityOptions()) {
                showVariantChoiceDialog(
                        getString(R.string.quality),
                        itemPlayer.resolveAvailableQualities(selectedLanguageHolder[0]),
                        selectedQualityHolder[0],
                        selection -> {
                            selectedQualityHolder[0] = selection;
                            qualityTrackButton.setText(selection);
                        }
                );
            } else {
                bottomSheetDialog.dismiss();
                openTrackSelectionDialog(C.TRACK_TYPE_VIDEO, R.string.quality);
            }
        });

        audioTrackLayout.setVisibility(hasLanguageOptions() ? View.VISIBLE : View.GONE);
        languageButton.setText(getCurrentLanguageLabel());
        languageButton.setOnClickListener(v -> {
            showVariantChoiceDialog(
                    getString(R.string.player_language),
                    itemPlayer.resolveAvailableLanguages(),
                    selectedLanguageHolder[0],
                    selection -> {
                        selectedLanguageHolder[0] = selection;
                        ArrayList<String> qualities = itemPlayer.resolveAvailableQualities(selection);
                        // Changing language keeps the pending quality only if the new language
                        // offers it. Otherwise the first offered quality is taken, or AUTO when
                        // none is offered.
                        if (!qualities.contains(StreamVariantUtil.normalizeQuality(selectedQualityHolder[0]))) {
                            selectedQualityHolder[0] = qualities.isEmpty() ? "AUTO" : qualities.get(0);
                            qualityTrackButton.setText(selectedQualityHolder[0]);
                        }
                        languageButton.setText(selection);
                    }
            );
        });

        btnOk.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            // Only a real change reloads, so pressing OK with the same values leaves playback
            // untouched. A reload starts from the first candidate of the new selection.
            boolean selectionChanged = !TextUtils.equals(selectedLanguage, selectedLanguageHolder[0])
                    || !TextUtils.equals(selectedQuality, selectedQualityHolder[0]);
            selectedLanguage = selectedLanguageHolder[0];
            selectedQuality = selectedQualityHolder[0];
            if (selectionChanged) {
                loadSelected();
            }
        });
        btnCancel.setOnClickListener(v -> bottomSheetDialog.dismiss());
    }

    private void openTrackSelectionDialog(int trackType, int titleRes) {
        // Track dialogs work only on the ExoPlayer path with an existing player.
        if (exoPlayer == null || exoPlayerView.getVisibility() != View.VISIBLE) {
            return;
        }

        if (!hasTrackType(trackType)) {
            // Missing tracks show a short message instead: the quality-unavailable text for
            // quality, and the default-language text for any other type.
            Toast.makeText(
                    requireContext(),
                    titleRes == R.string.quality
                            ? R.string.player_quality_unavailable
                            : R.string.player_language_default,
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        TrackSelectionDialogBuilder builder = new TrackSelectionDialogBuilder(
                requireContext(),
                getString(titleRes),
                exoPlayer,
                trackType);
        // Allows adaptive selection and a single override, with no option to disable the track
        // type.
        builder.setAllowAdaptiveSelections(true)
                .setAllowMultipleOverrides(false)
                .setShowDisableOption(false)
                .build()
                .show();
    }

    private void openQualitySelectionDialog() {
        if (hasExplicitQualityOptions()) {
            showVariantChoiceDialog(
                    getString(R.string.quality),
                    itemPlayer.resolveAvailableQualities(selectedLanguage),
                    selectedQuality,
                    selection -> {
                        if (!TextUtils.equals(selectedQuality, selection)) {
                            selectedQuality = selection;
                            loadSelected();
                        }
                    }
            );
            return;
        }

        openTrackSelectionDialog(C.TRACK_TYPE_VIDEO, R.string.quality);
    }

    private void toggleMute() {
        if (exoPlayer == null) {
            return;
        }

        // Muting saves the slider value, at least 1, so unmuting never restores silence. Unmuting
        // sets both player and slider, and the slider listener then applies the same volume again.
        if (exoPlayer.getVolume() > 0f) {
            previousVolumeProgress = controllerVolume != null ? Math.max(1, controllerVolume.getProgress()) : previousVolumeProgress;
            exoPlayer.setVolume(0f);
            if (controllerVolume != null) {
                controllerVolume.setProgress(0);
            }
        } else {
            int restoredProgress = Math.max(1, previousVolumeProgress);
            exoPlayer.setVolume(restoredProgress / 100f);
            if (controllerVolume != null) {
                controllerVolume.setProgress(restoredProgress);
            }
        }
    }

    private void syncVolumeUi() {
        if (controllerVolume == null || exoPlayer == null) {
            return;
        }
        // Converts player volume to slider units, rounded and clamped to 0..100. For example,
        // 0.337 becomes 34, which also becomes the restore level.
        int progress = Math.max(0, Math.min(100, Math.round(exoPlayer.getVolume() * 100f)));
        controllerVolume.setProgress(progress);
        if (progress > 0) {
            previousVolumeProgress = progress;
        }
    }

    private void seekToLiveEdge() {
        if (exoPlayer == null || !exoPlayer.isCurrentMediaItemLive()) {
            return;
        }
        // For a live item the default position is at the live edge. play resumes playback if the
        // user had paused.
        exoPlayer.seekToDefaultPosition();
        exoPlayer.play();
    }

    private boolean hasTrackType(int trackType) {
        if (exoPlayer == null) {
            return false;
        }
        Tracks tracks = exoPlayer.getCurrentTracks();
        // Requires the type to be present and at least one of its tracks to be supported, where
        // tracks that exceed device capabilities count as supported.
        return tracks.containsType(trackType) && tracks.isTypeSupported(trackType, true);
    }

    private boolean hasExplicitQualityOptions() {
        ArrayList<String> qualities = itemPlayer.resolveAvailableQualities(selectedLanguage);
        // A lone AUTO entry is not a real choice. A single non-AUTO entry, or two or more entries,
        // give true.
        return qualities.size() > 1 || (qualities.size() == 1 && !"AUTO".equals(qualities.get(0)));
    }

    private boolean hasLanguageOptions() {
        return itemPlayer.resolveAvailableLanguages().size() > 1;
    }

    private boolean hasSettingOptions() {
        // Decides whether the controller shows the settings button.
        return hasExplicitQualityOptions() || hasLanguageOptions() || hasTrackType(C.TRACK_TYPE_VIDEO);
    }

    private String getCurrentQualityLabel() {
        return StreamVariantUtil.normalizeQuality(selectedQuality);
    }

    private String getCurrentLanguageLabel() {
        String language = StreamVariantUtil.normalizeLanguage(selectedLanguage);
        // An empty normalized language shows the default-language label.
        return TextUtils.isEmpty(language) ? getString(R.string.player_language_default) : language;
    }

    private void syncStreamVariantSelection() {
        // Language is refilled only when empty. Quality is then forced to one the language offers:
        // the first in the list when the current one is absent, or AUTO when the list is empty.
        if (TextUtils.isEmpty(selectedLanguage)) {
            selectedLanguage = StreamVariantUtil.resolveInitialLanguage(itemPlayer);
        }

        ArrayList<String> qualities = itemPlayer.resolveAvailableQualities(selectedLanguage);
        if (qualities.isEmpty()) {
            selectedQuality = "AUTO";
            return;
        }

        String normalizedQuality = StreamVariantUtil.normalizeQuality(selectedQuality);
        if (!qualities.contains(normalizedQuality)) {
            selectedQuality = qualities.get(0);
        } else {
            selectedQuality = normalizedQuality;
        }
    }

    private void scheduleSourceTimeout() {
        // Cancelling first keeps at most one timeout pending, so each call restarts the full 20
        // seconds.
        cancelSourceTimeout();
        sourceRetryHandler.postDelayed(sourceTimeoutRunnable, SOURCE_RETRY_TIMEOUT_MS);
    }

    private void cancelSourceTimeout() {
        sourceRetryHandler.removeCallbacks(sourceTimeoutRunnable);
    }

    private void startPlaybackStallWatchdog() {
        stopPlaybackStallWatchdog();
        // Takes the current position as the baseline. The first check runs 20 seconds later.
        lastPlaybackPositionMs = exoPlayer != null ? exoPlayer.getCurrentPosition() : C.TIME_UNSET;
        playbackStallChecks = 0;
        sourceRetryHandler.postDelayed(playbackStallRunnable, SOURCE_RETRY_TIMEOUT_MS);
    }

    private void stopPlaybackStallWatchdog() {
        sourceRetryHandler.removeCallbacks(playbackStallRunnable);
        lastPlaybackPositionMs = C.TIME_UNSET;
        playbackStallChecks = 0;
    }

    private void checkPlaybackStall() {
        if (exoPlayer == null || exoPlayerView.getVisibility() != View.VISIBLE) {
            return;
        }

        // A paused or not-READY player restarts the watchdog, which resets the baseline and the
        // count, so only consecutive ready-and-playing checks accumulate.
        if (!exoPlayer.getPlayWhenReady() || exoPlayer.getPlaybackState() != Player.STATE_READY) {
            startPlaybackStallWatchdog();
            return;
        }

        long currentPositionMs = exoPlayer.getCurrentPosition();
        // Example: with a baseline of 60000 ms, a position of 61000 ms at the next check is within
        // 2500 ms, giving count 1. Another such check gives 2 and triggers retry or failover.
        if (lastPlaybackPositionMs != C.TIME_UNSET && currentPositionMs <= lastPlaybackPositionMs + PLAYBACK_STALL_TOLERANCE_MS) {
            playbackStallChecks++;
            if (playbackStallChecks >= MAX_STALL_CHECKS_BEFORE_FAILOVER) {
                if (!retryCurrentSource()) {
                    tryNextSource();
                }
                return;
            }
            sourceRetryHandler.postDelayed(playbackStallRunnable, SOURCE_RETRY_TIMEOUT_MS);
            return;
        }

        // Real progress resets the count and moves the baseline forward.
        playbackStallChecks = 0;
        lastPlaybackPositionMs = currentPositionMs;
        sourceRetryHandler.postDelayed(playbackStallRunnable, SOURCE_RETRY_TIMEOUT_MS);
    }

    /**
     * Fires 20 seconds after a scheduled load or rebuffer that reached neither READY nor a
     * finished page.
     */
    private void handleSourceTimeout() {
        if (!retryCurrentSource()) {
            tryNextSource();
        }
    }

    private boolean recoverBehindLiveWindow(PlaybackException error) {
        // Applies only to live sources with ERROR_CODE_BEHIND_LIVE_WINDOW. It seeks to the live
        // edge, prepares the same player again and restarts the timeout, leaving retry attempts
        // untouched.
        if (!currentSourceIsLive || exoPlayer == null) {
            return false;
        }
        if (error.errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            return false;
        }
        try {
            exoPlayer.seekToDefaultPosition();
            exoPlayer.prepare();
            exoPlayer.play();
            scheduleSourceTimeout();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Each source gets at most MAX_CURRENT_SOURCE_RETRY_ATTEMPTS in-place retries before callers
     * fail over. The counter is reset on READY, on page load reaching 100, and whenever a new
     * source or selection is loaded. While the fragment is paused no retry is made, and the
     * failure waits in tryNextSource for onResume.
     */
    private boolean retryCurrentSource() {
        if (isPlaybackPaused || currentSourceRetryAttempts >= MAX_CURRENT_SOURCE_RETRY_ATTEMPTS) {
            return false;
        }

        // The attempt is counted before it runs, so a retry that throws still uses up the budget.
        currentSourceRetryAttempts++;

        // ExoPlayer path: stop and prepare reload the same media item on the same player instance.
        if (exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE) {
            try {
                setLoadingIndicatorVisible(true);
                stopPlaybackStallWatchdog();
                cancelSourceTimeout();
                exoPlayer.stop();
                exoPlayer.prepare();
                exoPlayer.play();
                scheduleSourceTimeout();
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        // WebView path: reloads the whole candidate through loadCurrentSource, which also
        // schedules a new timeout.
        if (webView != null && webView.getVisibility() == View.VISIBLE) {
            loadCurrentSource();
            return true;
        }

        // If neither view is active, there is nothing to retry.
        return false;
    }

    private void tryNextSource() {
        // A failure while paused starts no player in the background; onResume loads the source
        // again.
        if (isPlaybackPaused) {
            reloadSourceOnResume = true;
            return;
        }
        // Cancels timers and invalidates any redirect resolve of the failed source before moving
        // on. The new source gets a fresh retry budget.
        cancelSourceTimeout();
        stopPlaybackStallWatchdog();
        liveResolveRequestToken++;
        currentSourceRetryAttempts = 0;
        currentSourceIndex++;
        // Past the last candidate, the retry button is shown instead.
        if (currentSourceIndex < currentSourceUrls.size()) {
            loadCurrentSource();
            return;
        }
        showRetry();
    }

    private void showRetry() {
        // Stops both timers, so nothing fails over again while the button is showing.
        cancelSourceTimeout();
        stopPlaybackStallWatchdog();
        progressBar.setVisibility(View.GONE);
        btnTryAgain.setVisibility(View.VISIBLE);
    }

    private boolean isLiveSource(String url) {
        // Combines the item's live flag with what ExoPlaybackUtil infers from the URL.
        return ExoPlaybackUtil.shouldTreatAsLive(itemPlayer != null && itemPlayer.isLive(), url);
    }

    private void setLoadingIndicatorVisible(boolean isLoading) {
        // Live sources never show the spinner, even while buffering.
        progressBar.setVisibility(isLoading && !currentSourceIsLive ? View.VISIBLE : View.GONE);
    }

    @Subscribe
    public void getFullScreen(Events.FullScreen fullScreen) {
        isFullScr = fullScreen.isFullScreen();
        applyResizeMode();
        updateResizeModeLabel();
        if (fullScreen.isFullScreen()) {
            imgFull.setImageResource(R.drawable.ic_fullscreen_exit);
            if (controllerFull != null) {
                controllerFull.setImageResource(R.drawable.ic_fullscreen_exit);
            }
        } else {
            imgFull.setImageResource(R.drawable.ic_fullscreen);
            if (controllerFull != null) {
                controllerFull.setImageResource(R.drawable.ic_fullscreen);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, retries are blocked, and a failure or a redirect resolve that arrives
        // waits for onResume. Without this, a late resolve could start playback in the background.
        isPlaybackPaused = true;
        // Both timers are cancelled, so paused playback is not judged stalled or timed out.
        // onResume restarts whichever timer fits the player's state.
        cancelSourceTimeout();
        stopPlaybackStallWatchdog();
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPlaybackPaused = false;
        // Resumes the ExoPlayer and restarts the timer cancelled in onPause: the timeout when
        // buffering, or the watchdog when ready and playing.
        if (exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE) {
            exoPlayer.play();
            if (exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                scheduleSourceTimeout();
            } else if (exoPlayer.getPlaybackState() == Player.STATE_READY && exoPlayer.getPlayWhenReady()) {
                startPlaybackStallWatchdog();
            }
        }
        // A failure or redirect result held during the pause reloads the current candidate. The
        // index was not advanced, so the same source is tried again.
        if (reloadSourceOnResume) {
            reloadSourceOnResume = false;
            loadCurrentSource();
        }
        webView.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters from the bus, releases the player and tears the WebView down, removing the
        // JavaScript bridge before destroying it.
        GlobalBus.getBus().unregister(this);
        releasePlayer();
        webView.removeJavascriptInterface("AndroidBridge");
        webView.loadUrl("about:blank");
        webView.destroy();
    }

    /**
     * Shared teardown for the ExoPlayer path. The token bump drops any redirect result still in
     * flight, and the view's listener and player are detached, so the view no longer refers to the
     * released instance.
     */
    private void releasePlayer() {
        cancelSourceTimeout();
        stopPlaybackStallWatchdog();
        liveResolveRequestToken++;
        ExoPlaybackUtil.releasePlayer(exoPlayer, imaAdsLoader);
        exoPlayer = null;
        imaAdsLoader = null;
        exoPlayerView.setControllerVisibilityListener((PlayerControlView.VisibilityListener) null);
        exoPlayerView.setPlayer(null);
    }

    /**
     * Public stop for the host. It clears any reload waiting for onResume, stops timers and
     * pending resolves, releases the player, blanks the WebView and hides the spinner and retry
     * button. After this, onResume restarts nothing, since the flag is cleared and no player
     * remains.
     */
    public void stopPlayback() {
        reloadSourceOnResume = false;
        cancelSourceTimeout();
        stopPlaybackStallWatchdog();
        liveResolveRequestToken++;
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
        releasePlayer();

        if (webView != null) {
            webView.onPause();
            webView.loadUrl("about:blank");
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (btnTryAgain != null) {
            btnTryAgain.setVisibility(View.GONE);
        }
    }

    private void toggleFullscreen() {
        // Flips the local flag and posts the new state. The getFullScreen subscriber updates icons
        // and resize mode from the event.
        isFullScr = !isFullScr;
        Events.FullScreen fullScreen = new Events.FullScreen();
        fullScreen.setFullScreen(isFullScr);
        GlobalBus.getBus().post(fullScreen);
    }

    /**
     * Hides the cast button if CastButtonFactory throws during setup.
     */
    private void setupCastButton() {
        if (controllerCast == null) {
            return;
        }
        try {
            CastButtonFactory.setUpMediaRouteButton(requireContext(), controllerCast);
        } catch (Exception ignored) {
            controllerCast.setVisibility(View.GONE);
        }
    }

    private void toggleResizeMode() {
        isVideoSizedFullscreen = !isVideoSizedFullscreen;
        applyResizeMode();
        updateResizeModeLabel();
    }

    private void applyResizeMode() {
        if (exoPlayerView == null) {
            return;
        }

        // FIT letterboxes the whole frame inside the view, while ZOOM fills the view and crops the
        // overflow.
        exoPlayerView.setResizeMode(isVideoSizedFullscreen
                ? AspectRatioFrameLayout.RESIZE_MODE_FIT
                : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        exoPlayerView.invalidate();
    }

    private void updateResizeModeLabel() {
        if (controllerResize == null) {
            return;
        }
        controllerResize.setText(isVideoSizedFullscreen
                ? getString(R.string.player_resize_video)
                : getString(R.string.player_resize_screen));
    }

    /**
     * Example: 720x576 with a pixel ratio of 1.4222 gives 1024/576 = 1.778, within 0.01 of the
     * initial 16:9, so there is no call. 1440x1080 with ratio 1 gives 1.333 and is reported.
     */
    private void notifyAspectRatio(VideoSize videoSize) {
        if (videoSize == null || onVideoAspectRatioChangedListener == null) {
            return;
        }

        if (videoSize.width <= 0 || videoSize.height <= 0) {
            return;
        }

        // A missing or non-positive pixel ratio counts as square pixels.
        float pixelWidthHeightRatio = videoSize.pixelWidthHeightRatio > 0f ? videoSize.pixelWidthHeightRatio : 1f;
        float aspectRatio = (videoSize.width * pixelWidthHeightRatio) / videoSize.height;
        if (aspectRatio <= 0f || Math.abs(lastReportedAspectRatio - aspectRatio) < 0.01f) {
            return;
        }

        lastReportedAspectRatio = aspectRatio;
        onVideoAspectRatioChangedListener.onVideoAspectRatioChanged(aspectRatio);
    }

    private void showVariantChoiceDialog(
            String title,
            ArrayList<String> options,
            String selectedValue,
            VariantChoiceListener listener
    ) {
        // No options means no dialog and no callback.
        if (options.isEmpty()) {
            return;
        }

        // A selection missing from the list preselects the first option. The tapped index is kept
        // in a one-element array and passed to the listener only on OK.
        String current = options.contains(selectedValue) ? selectedValue : options.get(0);
        final int[] checkedIndex = new int[]{Math.max(0, options.indexOf(current))};

        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setSingleChoiceItems(
                        options.toArray(new CharSequence[0]),
                        checkedIndex[0],
                        (dialog, which) -> checkedIndex[0] = which
                )
                .setPositiveButton(R.string.ok, (dialog, which) -> listener.onSelected(options.get(checkedIndex[0])))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private interface VariantChoiceListener {
        void onSelected(String value);
    }

    /**
     * Methods here are called from the page's JavaScript on a WebView thread rather than the UI
     * thread, so the error is moved to the UI thread before retry or failover.
     */
    private class PlayerBridge {
        @JavascriptInterface
        public void onVideoError(String errorMsg) {
            // Skipped when the fragment is no longer attached to an activity.
            if (getActivity() == null) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                if (!retryCurrentSource()) {
                    tryNextSource();
                }
            });
        }
    }
}
