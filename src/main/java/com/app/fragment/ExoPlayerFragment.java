/*
 * Plays one item's stream in a Media3 ExoPlayer, or, for URLs that ExoPlaybackUtil flags for web
 * fallback, in a WebView that hosts an HTML player. loadSelected turns the chosen language and
 * quality into an ordered list of candidate URLs. loadCurrentSource then works through that list:
 * empty URLs, player errors and a 15-second buffering timeout each move it to the next entry, and
 * the retry button appears once the list runs out. The language, quality, subtitle choice and
 * playback speed live in fields and are applied again on every player rebuild. Playback progress
 * is saved before each rebuild and on pause and destroy, then restored at the first READY state.
 * Fullscreen and portrait mode travel as events on GlobalBus, which must be registered in
 * onCreateView and unregistered in onDestroyView.
 */
package com.app.fragment;

import android.net.http.SslError;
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;
import androidx.mediarouter.app.MediaRouteButton;

import com.app.item.ItemPlayer;
import com.app.item.ItemSubTitle;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.util.Events;
import com.app.util.ExoPlaybackUtil;
import com.app.util.FluidPlayerUtil;
import com.app.util.GlobalBus;
import com.app.util.PlaybackProgressSyncManager;
import com.app.util.StreamVariantUtil;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class ExoPlayerFragment extends Fragment {
    private static final String STREAM_URL = "streamUrl";
    private static final String PLAYER_DATA = "playerData";
    /**
     * How long a player may stay in STATE_BUFFERING before the timeout runnable moves on to the
     * next candidate URL. Each new entry into buffering restarts the full 15 s window.
     */
    private static final long SOURCE_RETRY_TIMEOUT_MS = 15000L;
    /**
     * Only live sources are rebuilt on the same URL after an error, and only this many times. The
     * counter goes back to zero on READY and whenever tryNextSource advances.
     */
    private static final int MAX_CURRENT_SOURCE_RETRY_ATTEMPTS = 1;
    
    private ExoPlayer exoPlayer;
    private ImaAdsLoader imaAdsLoader;
    private PlayerView exoPlayerView;
    private WebView webView;
    private ProgressBar progressBar;
    private Button btnTryAgain;
    private ImageView imgFull;
    private ImageView imgSetting;
    private ImageView controllerFull;
    private ImageView controllerInfo;
    private ImageView controllerSetting;
    private ImageView controllerAudio;
    private ImageView controllerSubtitle;
    private View controllerTopBar;
    private View controllerBack;
    private TextView controllerQuality;
    private TextView controllerSpeed;
    private TextView controllerResize;
    private TextView controllerPortrait;
    private MediaRouteButton controllerCast;

    private boolean isFullScr = false;
    /**
     * Index into itemPlayer's subtitle list. An "off" entry is one that is null, has id "0" or has
     * an empty URL.
     */
    private int mSubPosition = 0;
    /**
     * Quality slot 0..3 read by getSelectedQualityButton, where 0 stands for the default button.
     */
    private int mQualityPosition = 0;
    private int mSubPreviousPosition = 0;
    private int mQualityPreviousPosition = 0;
    /**
     * Starts true, but ensureInitialSelection turns it off when the list is empty or the selected
     * entry is an off entry.
     */
    private boolean subtitleEnabled = true;
    private float playbackSpeed = 1.0f;
    private boolean isVideoSizedFullscreen = true;
    private boolean isPortraitPlayerMode = false;
    /**
     * A value of -1 means no resume seek is pending. playWithExo sets both fields from stored
     * progress for each new player, and maybeApplySavedSeek clears them at the first READY.
     */
    private int pendingSeekPercent = -1;
    private long pendingSeekPositionMs = -1L;

    /**
     * Last position and duration sent to remote sync, used to skip syncs where both moved less
     * than 5 s. Starting at -1 still blocks a first sync when both values are tiny. For example,
     * position 3000 and duration 4000 differ from -1 by 3001 and 4001, both under 5000.
     */
    private long lastSyncedPositionMs = -1L;
    private long lastSyncedDurationMs = -1L;
    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread where the player and
     * views are touched.
     */
    private final Handler sourceRetryHandler = new Handler(Looper.getMainLooper());
    /**
     * Ordered candidate URLs for the current language and quality. currentSourceIndex points at
     * the one being played.
     */
    private final ArrayList<String> currentSourceUrls = new ArrayList<>();
    private int currentSourceIndex = 0;
    /**
     * hasLanguageOptions and hasExplicitQualityOptions treat the single values "PADRAO" and "AUTO"
     * as offering no real choice.
     */
    private String selectedLanguage = "PADRAO";
    private String selectedQuality = "AUTO";
    /**
     * Recomputed for each source. It decides whether the spinner is suppressed, whether an error
     * earns a same-URL rebuild, and whether behind-live-window recovery is tried.
     */
    private boolean currentSourceIsLive = false;
    private int currentSourceRetryAttempts = 0;
    /**
     * Kept as a single field instance so removeCallbacks in cancelSourceTimeout removes exactly
     * the runnable that was posted.
     */
    private final Runnable sourceTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            tryNextSource();
        }
    };
    
    private ItemPlayer itemPlayer;

    // Creates a player for a single stream URL
    public static ExoPlayerFragment newInstance(String streamUrl) {
        ExoPlayerFragment fragment = new ExoPlayerFragment();
        Bundle args = new Bundle();
        args.putString(STREAM_URL, streamUrl);
        fragment.setArguments(args);
        return fragment;
    }
    
    // Creates a player for a full ItemPlayer (variants, subtitles, progress)
    public static ExoPlayerFragment newInstance(ItemPlayer itemPlayer) {
        ExoPlayerFragment fragment = new ExoPlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable(PLAYER_DATA, itemPlayer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exo_player, container, false);
        // This registration is paired with the unregister in onDestroyView. It lets the @Subscribe
        // methods below receive FullScreen and PortraitPlayerMode events, including the ones this
        // fragment posts itself.
        GlobalBus.getBus().register(this);

        // Get ItemPlayer from arguments
        if (getArguments() != null) {
            itemPlayer = getArguments().getParcelable(PLAYER_DATA);
            if (itemPlayer == null) {
                // Fallback: build from the plain stream URL
                itemPlayer = new ItemPlayer();
                itemPlayer.setDefaultUrl(getArguments().getString(STREAM_URL, ""));
                itemPlayer.setSubTitles(new ArrayList<>());
            }
        } else {
            // With no arguments the item has no URL set. Only the subtitle list is made non-null
            // so later size() calls do not fail.
            itemPlayer = new ItemPlayer();
            itemPlayer.setSubTitles(new ArrayList<>());
        }

        exoPlayerView = view.findViewById(R.id.exoPlayerView);
        webView = view.findViewById(R.id.webPlayer);
        progressBar = view.findViewById(R.id.progressBar);
        btnTryAgain = view.findViewById(R.id.btn_try_again);
        imgFull = view.findViewById(R.id.img_full_scr);
        imgSetting = view.findViewById(R.id.img_setting);
        // These controller views are looked up inside the PlayerView's controller layout and may
        // be absent from it, which is why every later use checks for null.
        controllerFull = exoPlayerView.findViewById(R.id.btn_controller_fullscreen);
        controllerInfo = exoPlayerView.findViewById(R.id.btn_controller_info);
        controllerSetting = exoPlayerView.findViewById(R.id.btn_controller_settings);
        controllerAudio = exoPlayerView.findViewById(R.id.btn_controller_audio);
        controllerSubtitle = exoPlayerView.findViewById(R.id.btn_controller_subtitle);
        controllerTopBar = exoPlayerView.findViewById(R.id.player_top_bar);
        controllerBack = exoPlayerView.findViewById(R.id.btn_controller_back);
        controllerQuality = exoPlayerView.findViewById(R.id.tv_controller_quality);
        controllerSpeed = exoPlayerView.findViewById(R.id.tv_controller_speed);
        controllerResize = exoPlayerView.findViewById(R.id.tv_controller_resize);
        controllerPortrait = exoPlayerView.findViewById(R.id.tv_controller_portrait);
        controllerCast = exoPlayerView.findViewById(R.id.btn_controller_cast);

        // The standalone overlay icons start hidden. loadCurrentSource and
        // updateOverlayControlsForExo show or hide them per playback mode.
        imgFull.setVisibility(View.GONE);
        imgSetting.setVisibility(View.GONE);

        FluidPlayerUtil.configureWebView(webView);
        // The page can call onVideoError through the name "AndroidBridge". The same name is
        // removed in onDestroyView before the WebView is destroyed.
        webView.addJavascriptInterface(new PlayerBridge(), "AndroidBridge");
        setupCastButton();
        bindWebView();
        bindActions();
        // Order matters here: the variant and subtitle selection must be settled before
        // loadSelected builds the candidate list. The final visibility pass uses the item's live
        // flag rather than the per-source one.
        ensureInitialSelection();
        loadSelected();
        toggleSettingVisibility(itemPlayer.isLive());
        return view;
    }

    private void bindWebView() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The spinner is hidden only when the page has fully loaded and the WebView is the
                // active surface. A late callback after switching to ExoPlayer therefore leaves
                // the Exo spinner alone.
                if (newProgress == 100 && webView.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showRetry();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of sub-resources, such as scripts or media that the page loads, are
                // ignored. Only the main document, or an unknown request, brings up the retry
                // button.
                if (request == null || request.isForMainFrame()) {
                    showRetry();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request == null || request.isForMainFrame()) {
                    showRetry();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error aborts the request instead of proceeding. No retry button
                // is shown from this callback.
                handler.cancel();
            }
        });
    }

    private void bindActions() {
        // The overlay icon and the controller button share one handler, so both stay in step with
        // isFullScr.
        imgFull.setOnClickListener(view -> toggleFullscreen());
        if (controllerFull != null) {
            controllerFull.setOnClickListener(view -> toggleFullscreen());
        }

        imgSetting.setOnClickListener(view -> settingOpen());
        if (controllerSetting != null) {
            controllerSetting.setOnClickListener(view -> settingOpen());
        }
        if (controllerQuality != null) {
            controllerQuality.setOnClickListener(view -> openQualitySelectionDialog());
        }
        if (controllerSpeed != null) {
            controllerSpeed.setOnClickListener(view -> cyclePlaybackSpeed());
        }
        if (controllerAudio != null) {
            controllerAudio.setOnClickListener(view -> openAudioSelectionDialog());
        }
        if (controllerSubtitle != null) {
            controllerSubtitle.setOnClickListener(view -> handleSubtitleControlClick());
        }
        if (controllerResize != null) {
            controllerResize.setOnClickListener(view -> toggleResizeMode());
        }
        if (controllerPortrait != null) {
            controllerPortrait.setOnClickListener(view -> togglePortraitPlayerMode());
        }

        // Try again rebuilds the candidate list through loadSelected, so it restarts at the first
        // URL with the retry count at zero.
        btnTryAgain.setOnClickListener(view -> {
            btnTryAgain.setVisibility(View.GONE);
            setLoadingIndicatorVisible(true);
            loadSelected();
        });
    }

    /**
     * The setting button is shown only when the given source is not live and hasSettingOptions
     * holds. Because hasSettingOptions is true for any non-live item, a non-live item on a
     * non-live source shows it even with no quality, language or subtitle choices.
     */
    private void toggleSettingVisibility(boolean isLive) {
        imgSetting.setVisibility(View.GONE);
        if (controllerInfo != null) {
            controllerInfo.setVisibility(View.GONE);
        }
        if (controllerSetting != null) {
            controllerSetting.setVisibility((isLive || !hasSettingOptions()) ? View.GONE : View.VISIBLE);
        }
        updateControllerQuickActions(isLive);
        updateControllerLabels();
    }

    private void ensureInitialSelection() {
        // A null list is replaced so that the size() and get() calls below and elsewhere can run
        // without a null check.
        if (itemPlayer.getSubTitles() == null) {
            itemPlayer.setSubTitles(new ArrayList<>());
        }
        if (itemPlayer.getSubTitles().isEmpty()) {
            mSubPosition = 0;
        } else if (mSubPosition >= itemPlayer.getSubTitles().size()) {
            mSubPosition = 0;
        }
        syncSubtitleStateWithSelection();

        // Language is resolved first because the initial quality is chosen from the qualities of
        // that language.
        selectedLanguage = StreamVariantUtil.resolveInitialLanguage(itemPlayer);
        selectedQuality = StreamVariantUtil.resolveInitialQuality(itemPlayer,
                selectedLanguage,
                itemPlayer.getDefaultUrl(),
                itemPlayer.getQuality480(),
                itemPlayer.getQuality720(),
                itemPlayer.getQuality1080());

        // Snapshot of the starting positions, taken after syncSubtitleStateWithSelection may have
        // moved mSubPosition to an off entry.
        mSubPreviousPosition = mSubPosition;
        mQualityPreviousPosition = mQualityPosition;
    }

    private void loadSelected() {
        // Normalises the language and quality first, so the lookup below uses values that the
        // item's variant lists contain.
        syncStreamVariantSelection();

        currentSourceUrls.clear();
        currentSourceUrls.addAll(itemPlayer.resolveCandidateStreamUrls(selectedLanguage, selectedQuality));
        // A fresh list starts from the first candidate, with the live retry budget restored.
        currentSourceIndex = 0;
        currentSourceRetryAttempts = 0;

        if (currentSourceUrls.isEmpty()) {
            showRetry();
            return;
        }

        loadCurrentSource();
    }

    private void loadCurrentSource() {
        // Guards the get() below when the index has run past the list, for example when
        // tryNextSource reaches the end.
        if (currentSourceIndex < 0 || currentSourceIndex >= currentSourceUrls.size()) {
            showRetry();
            return;
        }

        String url = ExoPlaybackUtil.normalizeUrl(currentSourceUrls.get(currentSourceIndex));
        // A URL that normalises to empty is skipped through tryNextSource. Each skip advances the
        // index, so this recursion stops at the end of the list.
        if (TextUtils.isEmpty(url)) {
            tryNextSource();
            return;
        }
        // Must be set before any spinner change, because setLoadingIndicatorVisible reads this
        // flag.
        currentSourceIsLive = isLiveSource(url);

        ItemSubTitle subTitle = getSelectedSubtitle();
        // Web path: the ExoPlayer is released and the WebView becomes the surface. The timeout is
        // cancelled, and nothing here schedules one for the WebView, so its failures arrive only
        // through the WebViewClient callbacks or the JavaScript bridge.
        if (ExoPlaybackUtil.shouldUseWebFallback(url)) {
            cancelSourceTimeout();
            releasePlayer();
            setLoadingIndicatorVisible(true);
            btnTryAgain.setVisibility(View.GONE);
            exoPlayerView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            imgFull.setVisibility(View.VISIBLE);
            toggleSettingVisibility(currentSourceIsLive);

            // With no usable subtitle, both the subtitle URL and its language are passed as empty
            // strings.
            String html = FluidPlayerUtil.buildFluidHtml(
                    url,
                    false,
                    subTitle == null ? "" : subTitle.getSubTitleUrl(),
                    subTitle != null ? subTitle.getSubTitleLanguage() : ""
            );
            // Loading the HTML from a string with an http base URL gives the page that origin, and
            // relative URLs resolve against it.
            webView.loadDataWithBaseURL("http://localhost/", html, "text/html", "utf-8", null);
            return;
        }

        playWithExo(url, subTitle);
    }

    private void playWithExo(String url, ItemSubTitle subTitle) {
        persistPlaybackProgress();
        releasePlayer();

        // Recomputed here as well because retryCurrentSource calls this method directly, without
        // going through loadCurrentSource.
        currentSourceIsLive = isLiveSource(url);
        // The resume target is read from storage on every (re)build, and the old player's progress
        // was persisted just above, so a retry or a variant switch resumes where playback was.
        pendingSeekPositionMs = resolveSavedProgressPositionMs();
        pendingSeekPercent = resolveSavedProgressPercent();
        setLoadingIndicatorVisible(true);
        btnTryAgain.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        exoPlayerView.setVisibility(View.VISIBLE);
        imgFull.setVisibility(View.VISIBLE);

        String adTagUrl = ExoPlaybackUtil.resolveAdTagUrl(MyApplication.getInstance().getPlayerSettings(),
                itemPlayer.getVastTagUrl());
        // An IMA ads loader is created only when a non-empty ad tag was resolved. Otherwise the
        // field stays null, as releasePlayer left it, and buildPlayer receives null.
        if (!TextUtils.isEmpty(adTagUrl)) {
            imaAdsLoader = new ImaAdsLoader.Builder(requireContext()).build();
        }

        exoPlayer = ExoPlaybackUtil.buildPlayer(requireContext(), exoPlayerView, imaAdsLoader);
        exoPlayerView.setPlayer(exoPlayer);
        // Captured as final for the listeners below, so they keep this player's live flag even
        // after a later source changes currentSourceIsLive.
        final boolean isLive = currentSourceIsLive;
        ExoPlaybackUtil.applyLiveUiMode(exoPlayerView, isLive);
        toggleSettingVisibility(isLive);
        applyResizeMode();

        // The cast picks the ControllerVisibilityListener overload for the lambda. The call that
        // follows lays out the overlay as if the controller were already visible.
        exoPlayerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility ->
            updateOverlayControlsForExo(visibility, isLive));
        updateOverlayControlsForExo(View.VISIBLE, isLive);

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Each entry into buffering restarts the 15 s timer. READY and ENDED cancel it,
                // while IDLE leaves any pending timer in place.
                if (state == Player.STATE_BUFFERING) {
                    setLoadingIndicatorVisible(true);
                    scheduleSourceTimeout();
                } else {
                    if (state == Player.STATE_READY) {
                        // Resetting on READY lets a later error on the same live source earn one
                        // more rebuild.
                        currentSourceRetryAttempts = 0;
                        // The seek waits for READY because the duration is unknown before then.
                        // maybeApplySavedSeek clears the pending values, so later READY
                        // transitions after a seek or rebuffer do not seek again.
                        maybeApplySavedSeek();
                        setLoadingIndicatorVisible(false);
                        btnTryAgain.setVisibility(View.GONE);
                        cancelSourceTimeout();
                    } else if (state == Player.STATE_ENDED) {
                        cancelSourceTimeout();
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Errors are handled in a fixed order: an in-place seek to the live edge for
                // behind-live-window errors, then one rebuild for live sources, then the next
                // candidate URL.
                if (recoverBehindLiveWindow(error)) {
                    return;
                }
                if (!retryCurrentSource()) {
                    tryNextSource();
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // The audio and subtitle buttons depend on the available tracks, so they are
                // refreshed whenever the track set changes.
                updateControllerQuickActions(isLive);
            }
        });

        MediaItem mediaItem = ExoPlaybackUtil.buildMediaItem(url, subTitle, adTagUrl, isLive);
        exoPlayer.setMediaItem(mediaItem);
        // The speed is applied before prepare, so a rebuilt or switched source starts at the speed
        // the user chose.
        exoPlayer.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
        exoPlayer.prepare();
        exoPlayer.play();
        updateControllerLabels();
    }

    private void showRetry() {
        // Cancelling the timeout keeps a pending runnable from loading another source while the
        // retry button is on screen.
        cancelSourceTimeout();
        // The spinner is hidden directly instead of through setLoadingIndicatorVisible, since it
        // must hide regardless of the live flag.
        progressBar.setVisibility(View.GONE);
        btnTryAgain.setVisibility(View.VISIBLE);
    }

    private boolean isLiveSource(String url) {
        // The item's live flag is combined with the URL check in ExoPlaybackUtil, which decides
        // the result.
        return ExoPlaybackUtil.shouldTreatAsLive(itemPlayer != null && itemPlayer.isLive(), url);
    }

    private void setLoadingIndicatorVisible(boolean isVisible) {
        // Live sources never show the loading spinner.
        progressBar.setVisibility(isVisible && !currentSourceIsLive ? View.VISIBLE : View.GONE);
    }

    private ItemSubTitle getSelectedSubtitle() {
        // Returns null when subtitles are off, the list is empty, the index is out of range, or
        // the selected entry is an off entry. Callers then build the source without subtitles.
        if (!subtitleEnabled) {
            return null;
        }

        if (itemPlayer.getSubTitles() != null && !itemPlayer.getSubTitles().isEmpty()
                && mSubPosition >= 0 && mSubPosition < itemPlayer.getSubTitles().size()) {
            ItemSubTitle selected = itemPlayer.getSubTitles().get(mSubPosition);
            if (selected != null && !"0".equals(selected.getSubTitleId())
                    && !TextUtils.isEmpty(selected.getSubTitleUrl())) {
                return selected;
            }
        }

        return null;
    }

    private void settingOpen() {
        // The sheet edits copies held in one-element arrays, because the lambdas can only capture
        // effectively final variables. Nothing is applied until OK, and Cancel throws the copies
        // away.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireActivity(), R.style.YoutubeBottomSheetDialog);
        View sheetView = requireActivity().getLayoutInflater().inflate(R.layout.layout_player_setting, null);
        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.show();

        LinearLayout lytQuality = sheetView.findViewById(R.id.lytQuality);
        LinearLayout lytQualityTrack = sheetView.findViewById(R.id.lytQualityTrack);
        LinearLayout lytSpeed = sheetView.findViewById(R.id.lytSpeed);
        LinearLayout lytSubTitles = sheetView.findViewById(R.id.lytSubTitles);
        LinearLayout lytAudio = sheetView.findViewById(R.id.lytAudio);
        MaterialButton btnQualityTrack = sheetView.findViewById(R.id.btnQualityTrack);
        MaterialButton btnAudioTrack = sheetView.findViewById(R.id.btnAudioTrack);
        MaterialButton btnOk = sheetView.findViewById(R.id.btnOk);
        MaterialButton btnCancel = sheetView.findViewById(R.id.btnCancel);
        MaterialButtonToggleGroup toggleSpeed = sheetView.findViewById(R.id.toggleSpeed);

        // Subtitles and the older toggle-based quality row are not offered in this sheet. Quality
        // goes through lytQualityTrack instead.
        lytSubTitles.setVisibility(View.GONE);
        lytQuality.setVisibility(View.GONE);

        String[] selectedLanguageChoice = new String[]{selectedLanguage};
        String[] selectedQualityChoice = new String[]{selectedQuality};
        toggleSpeed.check(getSelectedSpeedButton());

        // There are two quality modes. The item's explicit variants use this class's own dialog.
        // Otherwise ExoPlayer track selection is used, but only for a non-live item that has a
        // supported video track.
        boolean useExplicitQualityVariants = hasExplicitQualityOptions();
        boolean canShowTrackQuality = !useExplicitQualityVariants
                && !itemPlayer.isLive()
                && hasTrackType(C.TRACK_TYPE_VIDEO);
        lytQualityTrack.setVisibility(useExplicitQualityVariants || canShowTrackQuality ? View.VISIBLE : View.GONE);
        btnQualityTrack.setText(getCurrentQualityLabel());
        btnQualityTrack.setOnClickListener(view1 -> {
            // This check uses the committed selectedLanguage, while the list it shows comes from
            // the pending language choice.
            if (hasExplicitQualityOptions()) {
                ArrayList<String> qualities = itemPlayer.resolveAvailableQualities(selectedLanguageChoice[0]);
                showVariantChoiceDialog(getString(R.string.quality), qualities, selectedQualityChoice[0], value -> {
                    selectedQualityChoice[0] = value;
                    btnQualityTrack.setText(value);
                });
            } else {
                // The track dialog applies to the player at once and the sheet is dismissed, so
                // any pending language or speed change made in the sheet is dropped.
                bottomSheetDialog.dismiss();
                openTrackSelectionDialog(C.TRACK_TYPE_VIDEO, R.string.quality, false, true);
            }
        });

        lytAudio.setVisibility(hasLanguageOptions() ? View.VISIBLE : View.GONE);
        if (btnAudioTrack != null) {
            btnAudioTrack.setText(getCurrentLanguageLabel());
            btnAudioTrack.setOnClickListener(view1 -> {
                ArrayList<String> languages = itemPlayer.resolveAvailableLanguages();
                showVariantChoiceDialog(getString(R.string.player_language), languages, selectedLanguageChoice[0], value -> {
                    selectedLanguageChoice[0] = value;
                    ArrayList<String> qualities = itemPlayer.resolveAvailableQualities(value);
                    // A pending quality that the new language does not offer is replaced by that
                    // language's first quality, or by "AUTO" when it offers none. For example, a
                    // pending value missing from a list [A, B] becomes A.
                    if (!qualities.contains(StreamVariantUtil.normalizeQuality(selectedQualityChoice[0]))) {
                        selectedQualityChoice[0] = qualities.isEmpty()
                                ? "AUTO"
                                : qualities.get(0);
                        btnQualityTrack.setText(selectedQualityChoice[0]);
                    }
                    btnAudioTrack.setText(value);
                });
            });
        }

        if (itemPlayer.isLive()) {
            // Speed choices are hidden for live items. The speed already chosen is still applied
            // when a player is built.
            lytSpeed.setVisibility(View.GONE);
        }

        btnOk.setOnClickListener(view1 -> {
            bottomSheetDialog.dismiss();
            // TextUtils.equals treats two nulls as equal, so an unset language compared with an
            // unset choice does not count as a change.
            boolean variantChanged = !TextUtils.equals(selectedLanguage, selectedLanguageChoice[0])
                    || !TextUtils.equals(selectedQuality, selectedQualityChoice[0]);
            float selectedSpeed = getSelectedSpeed(toggleSpeed.getCheckedButtonId());
            // Float speeds are compared with a 0.001 tolerance, so values that are equal up to
            // rounding do not count as a change.
            boolean speedChanged = Math.abs(selectedSpeed - playbackSpeed) > 0.001f;
            if (speedChanged) {
                playbackSpeed = selectedSpeed;
            }
            selectedLanguage = selectedLanguageChoice[0];
            selectedQuality = selectedQualityChoice[0];

            // A variant change rebuilds through loadSelected, which applies playbackSpeed to the
            // new player. A speed-only change is pushed to the running ExoPlayer. The WebView
            // player's speed is not changed here.
            if (variantChanged) {
                loadSelected();
            } else if (speedChanged && exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE) {
                exoPlayer.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
            }
            updateControllerLabels();
        });

        btnCancel.setOnClickListener(view1 -> bottomSheetDialog.dismiss());
    }

    /**
     * Maps quality slots 1, 2 and 3 to their toggle buttons, and any other value to the default
     * button.
     */
    private int getSelectedQualityButton() {
        if (mQualityPosition == 1) {
            return R.id.btn420p;
        } else if (mQualityPosition == 2) {
            return R.id.btn720p;
        } else if (mQualityPosition == 3) {
            return R.id.btn1080p;
        }
        return R.id.btnDefault;
    }

    private int getSelectedSpeedButton() {
        // Each speed maps to the first button whose threshold it does not exceed, with 0.01 of
        // slack. For example, 0.75 gives btnSpeed1 because 0.75 ≤ 1.01, and 3.0 falls through to
        // btnSpeed2.
        if (playbackSpeed <= 0.51f) {
            return R.id.btnSpeed05;
        } else if (playbackSpeed <= 1.01f) {
            return R.id.btnSpeed1;
        } else if (playbackSpeed <= 1.26f) {
            return R.id.btnSpeed125;
        } else if (playbackSpeed <= 1.51f) {
            return R.id.btnSpeed15;
        }
        return R.id.btnSpeed2;
    }

    /**
     * Returns the URL for the requested slot when it is non-empty. Otherwise it falls back through
     * default, 720, 480 and 1080, and returns "" when all are empty. For example, slot 3 with an
     * empty 1080 URL and a default URL set returns the default URL.
     */
    private String getSelectedQualityStreamUrl(int qualityPosition) {
        if (qualityPosition == 1) {
            if (!TextUtils.isEmpty(itemPlayer.getQuality480())) return itemPlayer.getQuality480();
        } else if (qualityPosition == 2) {
            if (!TextUtils.isEmpty(itemPlayer.getQuality720())) return itemPlayer.getQuality720();
        } else if (qualityPosition == 3) {
            if (!TextUtils.isEmpty(itemPlayer.getQuality1080())) return itemPlayer.getQuality1080();
        }

        if (!TextUtils.isEmpty(itemPlayer.getDefaultUrl())) return itemPlayer.getDefaultUrl();
        if (!TextUtils.isEmpty(itemPlayer.getQuality720())) return itemPlayer.getQuality720();
        if (!TextUtils.isEmpty(itemPlayer.getQuality480())) return itemPlayer.getQuality480();
        if (!TextUtils.isEmpty(itemPlayer.getQuality1080())) return itemPlayer.getQuality1080();
        return "";
    }

    private void syncSubtitleStateWithSelection() {
        // An empty or null list forces subtitles off at index 0, so getSelectedSubtitle returns
        // null.
        if (itemPlayer.getSubTitles() == null || itemPlayer.getSubTitles().isEmpty()) {
            subtitleEnabled = false;
            mSubPosition = 0;
            return;
        }

        if (mSubPosition < 0 || mSubPosition >= itemPlayer.getSubTitles().size()) {
            mSubPosition = 0;
        }

        ItemSubTitle selected = itemPlayer.getSubTitles().get(mSubPosition);
        boolean selectedIsOff = selected == null || "0".equals(selected.getSubTitleId())
                || TextUtils.isEmpty(selected.getSubTitleUrl());

        // When subtitles are off or an off entry is selected, the flag is forced false and the
        // index moves to the first off entry. If the list has no off entry, the index stays where
        // it was.
        if (!subtitleEnabled || selectedIsOff) {
            subtitleEnabled = false;
            int offPosition = findSubtitleOffPosition();
            if (offPosition >= 0) {
                mSubPosition = offPosition;
            }
        } else {
            subtitleEnabled = true;
        }
    }

    /**
     * Returns the index of the first entry that is null, has id "0" or has an empty URL, or -1 if
     * none matches.
     */
    private int findSubtitleOffPosition() {
        if (itemPlayer.getSubTitles() == null) {
            return -1;
        }
        for (int i = 0; i < itemPlayer.getSubTitles().size(); i++) {
            ItemSubTitle subTitle = itemPlayer.getSubTitles().get(i);
            if (subTitle == null || "0".equals(subTitle.getSubTitleId())
                    || TextUtils.isEmpty(subTitle.getSubTitleUrl())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The mirror of findSubtitleOffPosition: returns the first entry with a non-"0" id and a
     * non-empty URL, or -1.
     */
    private int findFirstSubtitleOnPosition() {
        if (itemPlayer.getSubTitles() == null) {
            return -1;
        }
        for (int i = 0; i < itemPlayer.getSubTitles().size(); i++) {
            ItemSubTitle subTitle = itemPlayer.getSubTitles().get(i);
            if (subTitle != null && !"0".equals(subTitle.getSubTitleId())
                    && !TextUtils.isEmpty(subTitle.getSubTitleUrl())) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasSubtitleOptions() {
        // Subtitle controls need both the item's subtitle flag and a non-empty list.
        return itemPlayer.isSubTitle()
                && itemPlayer.getSubTitles() != null
                && !itemPlayer.getSubTitles().isEmpty();
    }

    private boolean hasQualityOptions() {
        return hasExplicitQualityOptions();
    }

    private boolean hasExplicitQualityOptions() {
        // A single "AUTO" entry is not a real choice. For example, ["AUTO"] gives false, while
        // ["720"] or ["AUTO", "720"] give true.
        if (!itemPlayer.isQuality() && !itemPlayer.hasStreamVariants()) {
            return false;
        }
        ArrayList<String> qualities = itemPlayer.resolveAvailableQualities(selectedLanguage);
        return qualities.size() > 1 || (qualities.size() == 1 && !"AUTO".equals(qualities.get(0)));
    }

    private boolean hasLanguageOptions() {
        // A single "PADRAO" entry counts as no choice, in the same way as "AUTO" for quality.
        ArrayList<String> languages = itemPlayer.resolveAvailableLanguages();
        return languages.size() > 1 || (languages.size() == 1 && !"PADRAO".equals(languages.get(0)));
    }

    private void toggleSubtitleEnabled() {
        if (!hasSubtitleOptions()) {
            return;
        }

        // After the flip, the index moves to the first matching on or off entry, and stays put if
        // none matches. Subtitles are part of the built MediaItem or HTML page, so the whole
        // source is reloaded to apply the change.
        subtitleEnabled = !subtitleEnabled;
        if (subtitleEnabled) {
            int onPosition = findFirstSubtitleOnPosition();
            if (onPosition >= 0) {
                mSubPosition = onPosition;
            }
        } else {
            int offPosition = findSubtitleOffPosition();
            if (offPosition >= 0) {
                mSubPosition = offPosition;
            }
        }
        mSubPreviousPosition = mSubPosition;
        loadSelected();
        updateControllerLabels();
    }

    private void handleSubtitleControlClick() {
        // While ExoPlayer is active and has a supported text track, subtitles are picked in the
        // track dialog, which can also disable them. Otherwise the side-loaded subtitle is toggled
        // and the source reloaded.
        if (exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE
                && hasTrackType(C.TRACK_TYPE_TEXT)) {
            openTrackSelectionDialog(C.TRACK_TYPE_TEXT, R.string.sub_titles, true, false);
        } else {
            toggleSubtitleEnabled();
        }
    }

    private void openAudioSelectionDialog() {
        // Language variants take precedence. Without them, the ExoPlayer audio-track dialog is
        // opened instead.
        if (hasLanguageOptions()) {
            ArrayList<String> languages = itemPlayer.resolveAvailableLanguages();
            showVariantChoiceDialog(getString(R.string.player_language), languages, selectedLanguage, value -> {
                // Picking the language already selected does nothing. A quality the new language
                // lacks is replaced before loadSelected rebuilds the list.
                if (!TextUtils.equals(selectedLanguage, value)) {
                    selectedLanguage = value;
                    ArrayList<String> qualities = itemPlayer.resolveAvailableQualities(selectedLanguage);
                    if (!qualities.contains(StreamVariantUtil.normalizeQuality(selectedQuality))) {
                        selectedQuality = qualities.isEmpty()
                                ? "AUTO"
                                : qualities.get(0);
                    }
                    loadSelected();
                }
            });
        } else {
            openTrackSelectionDialog(C.TRACK_TYPE_AUDIO, R.string.player_audio, false, false);
        }
    }

    private void openSubtitleSelectionDialog() {
        // Follows the same rule as handleSubtitleControlClick: the track dialog when an Exo text
        // track exists, otherwise a toggle and reload.
        if (exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE && hasTrackType(C.TRACK_TYPE_TEXT)) {
            openTrackSelectionDialog(C.TRACK_TYPE_TEXT, R.string.sub_titles, true, false);
        } else {
            toggleSubtitleEnabled();
        }
    }

    private void openQualitySelectionDialog() {
        // No quality choice is offered for live items.
        if (itemPlayer.isLive()) {
            return;
        }
        if (hasExplicitQualityOptions()) {
            ArrayList<String> qualities = itemPlayer.resolveAvailableQualities(selectedLanguage);
            showVariantChoiceDialog(getString(R.string.quality), qualities, selectedQuality, value -> {
                // Choosing the current quality does not reload, so playback is not interrupted.
                if (!TextUtils.equals(selectedQuality, value)) {
                    selectedQuality = value;
                    loadSelected();
                }
            });
        } else {
            openTrackSelectionDialog(C.TRACK_TYPE_VIDEO, R.string.quality, false, true);
        }
    }

    private void openTrackSelectionDialog(int trackType, int titleRes, boolean allowDisable, boolean adaptive) {
        // The dialog works directly on the running player's track selection. It is skipped for
        // live items, when the WebView is the active surface, or when no supported track of that
        // type exists.
        if (itemPlayer.isLive() || exoPlayer == null || exoPlayerView.getVisibility() != View.VISIBLE
                || !hasTrackType(trackType)) {
            return;
        }
        new TrackSelectionDialogBuilder(
                requireContext(),
                getString(titleRes),
                exoPlayer,
                trackType
        ).setAllowAdaptiveSelections(adaptive)
         .setAllowMultipleOverrides(false)
         .setShowDisableOption(allowDisable)
         .build()
         .show();
    }

    private boolean hasTrackType(int trackType) {
        if (exoPlayer == null) {
            return false;
        }
        Tracks tracks = exoPlayer.getCurrentTracks();
        // The track type must be present, and isTypeSupported is called with
        // allowExceedsCapabilities true, so tracks above the device's reported capabilities still
        // count.
        return tracks.containsType(trackType) && tracks.isTypeSupported(trackType, true);
    }

    private void cyclePlaybackSpeed() {
        float[] speeds = new float[]{0.5f, 1.0f, 1.25f, 1.5f, 2.0f};
        int currentIndex = 0;
        for (int i = 0; i < speeds.length; i++) {
            // The current speed is matched with a 0.001 tolerance, then the index advances with
            // wrap-around. For example, 1.25 becomes 1.5 and 2.0 becomes 0.5. A speed not in the
            // list keeps index 0 and becomes 0.5.
            if (Math.abs(playbackSpeed - speeds[i]) < 0.001f) {
                currentIndex = (i + 1) % speeds.length;
                break;
            }
        }
        playbackSpeed = speeds[currentIndex];
        // A new speed is pushed only to an active ExoPlayer. Otherwise it is stored and applied
        // when the next player is built.
        if (exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE) {
            exoPlayer.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
        }
        updateControllerLabels();
    }

    private void updateControllerLabels() {
        if (controllerSpeed != null) {
            controllerSpeed.setText(formatSpeedLabel(playbackSpeed));
        }
        if (controllerQuality != null) {
            controllerQuality.setText(getCurrentQualityLabel());
        }
        if (controllerSubtitle != null) {
            // When subtitles are off, the subtitle icon is dimmed to 45 % opacity instead of being
            // hidden.
            controllerSubtitle.setAlpha(subtitleEnabled ? 1f : 0.45f);
        }
        updateResizeModeLabel();
    }

    private void updateControllerQuickActions(boolean isLive) {
        if (controllerInfo != null) {
            controllerInfo.setVisibility(View.GONE);
        }
        if (controllerSetting != null) {
            controllerSetting.setVisibility((isLive || !hasSettingOptions()) ? View.GONE : View.VISIBLE);
        }
        if (controllerAudio != null) {
            // The audio button is shown without any check on options. openAudioSelectionDialog
            // decides what it opens.
            controllerAudio.setVisibility(View.VISIBLE);
        }
        if (controllerSubtitle != null) {
            controllerSubtitle.setVisibility(hasSubtitleOptions() ? View.VISIBLE : View.GONE);
        }
        // The quality and speed labels are kept hidden here and again in
        // updateOverlayControlsForExo, even though updateControllerLabels still sets their text.
        if (controllerQuality != null) {
            controllerQuality.setVisibility(View.GONE);
        }
        if (controllerSpeed != null) {
            controllerSpeed.setVisibility(View.GONE);
        }
    }

    private String getCurrentQualityLabel() {
        // An empty quality shows the HD label string instead of a blank.
        if (TextUtils.isEmpty(selectedQuality)) {
            return getString(R.string.player_quality_hd);
        }
        return selectedQuality;
    }

    private String getCurrentLanguageLabel() {
        if (TextUtils.isEmpty(selectedLanguage)) {
            return getString(R.string.player_language_default);
        }
        return selectedLanguage;
    }

    private String formatSpeedLabel(float speed) {
        // 0.75 has its own label although cyclePlaybackSpeed never produces it. Any unmatched
        // value, 1.0 included, gets the default label.
        if (Math.abs(speed - 0.5f) < 0.001f) {
            return getString(R.string.player_speed_0_5);
        } else if (Math.abs(speed - 0.75f) < 0.001f) {
            return getString(R.string.player_speed_0_75);
        } else if (Math.abs(speed - 1.25f) < 0.001f) {
            return getString(R.string.player_speed_1_25);
        } else if (Math.abs(speed - 1.5f) < 0.001f) {
            return getString(R.string.player_speed_1_5);
        } else if (Math.abs(speed - 2.0f) < 0.001f) {
            return getString(R.string.player_speed_2);
        }
        return getString(R.string.player_speed_default);
    }

    private void syncStreamVariantSelection() {
        // An empty language is resolved from the item again. Otherwise it is normalised, so it
        // matches the keys used by resolveAvailableQualities.
        if (TextUtils.isEmpty(selectedLanguage)) {
            selectedLanguage = StreamVariantUtil.resolveInitialLanguage(itemPlayer);
        } else {
            selectedLanguage = StreamVariantUtil.normalizeLanguage(selectedLanguage);
        }

        ArrayList<String> qualities = itemPlayer.resolveAvailableQualities(selectedLanguage);
        // With no qualities for the language, the quality falls back to "AUTO".
        if (qualities.isEmpty()) {
            selectedQuality = "AUTO";
            return;
        }

        // A quality the language offers is kept in normalised form. Any other value is replaced by
        // the first offered quality.
        String normalizedSelection = StreamVariantUtil.normalizeQuality(selectedQuality);
        if (!qualities.contains(normalizedSelection)) {
            selectedQuality = qualities.get(0);
        } else {
            selectedQuality = normalizedSelection;
        }
    }

    private void scheduleSourceTimeout() {
        // Cancelling first ensures at most one timeout is queued, and the 15 s count starts again
        // from now.
        cancelSourceTimeout();
        sourceRetryHandler.postDelayed(sourceTimeoutRunnable, SOURCE_RETRY_TIMEOUT_MS);
    }

    private void cancelSourceTimeout() {
        sourceRetryHandler.removeCallbacks(sourceTimeoutRunnable);
    }

    private boolean retryCurrentSource() {
        // Only live sources are retried in place, up to MAX_CURRENT_SOURCE_RETRY_ATTEMPTS per
        // source. A false return makes the caller fall through to tryNextSource.
        if (!currentSourceIsLive || currentSourceRetryAttempts >= MAX_CURRENT_SOURCE_RETRY_ATTEMPTS) {
            return false;
        }
        if (currentSourceIndex < 0 || currentSourceIndex >= currentSourceUrls.size()) {
            return false;
        }

        String url = ExoPlaybackUtil.normalizeUrl(currentSourceUrls.get(currentSourceIndex));
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // The attempt is counted before the rebuild. playWithExo saves progress from the failed
        // player and reloads the resume target, then builds a new player on the same URL.
        currentSourceRetryAttempts++;
        playWithExo(url, getSelectedSubtitle());
        return true;
    }

    private boolean recoverBehindLiveWindow(PlaybackException error) {
        // Applies only to live sources with an active player, and only to the behind-live-window
        // error code.
        if (!currentSourceIsLive || exoPlayer == null) {
            return false;
        }
        if (error.errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            return false;
        }
        try {
            // The same player jumps to its default position and is prepared again. The timer is
            // scheduled so that if this does not reach READY within 15 s, the next source is
            // tried.
            exoPlayer.seekToDefaultPosition();
            exoPlayer.prepare();
            exoPlayer.play();
            scheduleSourceTimeout();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void tryNextSource() {
        cancelSourceTimeout();
        // A new source gets a fresh retry budget. Once past the last candidate, the retry button
        // is shown and nothing more is loaded.
        currentSourceRetryAttempts = 0;
        currentSourceIndex++;
        if (currentSourceIndex >= currentSourceUrls.size()) {
            showRetry();
            return;
        }
        loadCurrentSource();
    }

    private void showVariantChoiceDialog(String title, ArrayList<String> options, String currentValue, VariantChoiceListener listener) {
        // No dialog is shown for an empty list, so the callback is not invoked.
        if (options.isEmpty()) {
            return;
        }

        CharSequence[] items = options.toArray(new CharSequence[0]);
        // A currentValue not in the list pre-selects the first option. The choice is held in
        // pendingIndex and reported only on OK, even when it is unchanged, so callers compare it
        // themselves.
        int selectedIndex = options.indexOf(currentValue);
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }

        int[] pendingIndex = new int[]{selectedIndex};
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setSingleChoiceItems(items, selectedIndex, (dialog, which) -> pendingIndex[0] = which)
                .setPositiveButton(R.string.ok, (dialog, which) -> listener.onSelected(options.get(pendingIndex[0])))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Subscribe
    public void getFullScreen(Events.FullScreen full) {
        // The flag is taken from the event, so it matches whichever sender posted it, this
        // fragment's toggleFullscreen included. The resize mode and both icons follow it.
        isFullScr = full.isFullScreen();
        applyResizeMode();
        updateResizeModeLabel();
        if (full.isFullScreen()) {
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

    @Subscribe
    public void onPortraitPlayerModeChanged(Events.PortraitPlayerMode event) {
        // The flag comes from the event, as in getFullScreen. A null event is ignored.
        if (event == null) {
            return;
        }
        isPortraitPlayerMode = event.isEnabled();
        if (controllerPortrait != null) {
            controllerPortrait.setAlpha(isPortraitPlayerMode ? 1f : 0.7f);
        }
        applyResizeMode();
        updateResizeModeLabel();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Progress is saved before pausing. Cancelling the timer keeps a paused, buffering player
        // from being treated as a failed source.
        persistPlaybackProgress();
        cancelSourceTimeout();
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only when ExoPlayer is the active surface. The timer is re-armed if the player
        // is still buffering, because onPause cancelled it.
        if (exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE) {
            exoPlayer.play();
            if (exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                scheduleSourceTimeout();
            }
        }
        webView.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering first stops bus events from reaching views that are being torn down.
        GlobalBus.getBus().unregister(this);
        // Progress must be saved before releasePlayer, which nulls exoPlayer.
        persistPlaybackProgress();
        cancelSourceTimeout();
        releasePlayer();
        // The bridge is removed and a blank page loaded before destroy, so the page's scripts stop
        // and can no longer call back.
        webView.removeJavascriptInterface("AndroidBridge");
        webView.loadUrl("about:blank");
        webView.destroy();
    }

    private void persistPlaybackProgress() {
        // Progress is kept only when the item has a playback key and a player exists.
        if (exoPlayer == null || itemPlayer == null || TextUtils.isEmpty(itemPlayer.getPlaybackKey())) {
            return;
        }
        long duration = exoPlayer.getDuration();
        long position = exoPlayer.getCurrentPosition();
        // Progress is saved locally on every call once the duration is known. Remote sync
        // additionally needs a content type, a content id and a logged-in user.
        if (duration != C.TIME_UNSET && duration > 0 && position >= 0) {
            MyApplication.getInstance().savePlaybackProgress(itemPlayer.getPlaybackKey(), position, duration);
            if (!TextUtils.isEmpty(itemPlayer.getPlaybackContentType())
                    && !TextUtils.isEmpty(itemPlayer.getPlaybackContentId())
                    && MyApplication.getInstance().getIsLogin()) {
                // Sync is skipped unless position or duration moved at least 5 s since the last
                // sync. For example, after syncing 60000 ms, 63000 ms is skipped and 66000 ms is
                // sent.
                if (Math.abs(position - lastSyncedPositionMs) < 5000
                        && Math.abs(duration - lastSyncedDurationMs) < 5000) {
                    return;
                }
                lastSyncedPositionMs = position;
                lastSyncedDurationMs = duration;
                PlaybackProgressSyncManager.sync(
                        MyApplication.getInstance().getSavedUserId(),
                        itemPlayer.getPlaybackContentType(),
                        itemPlayer.getPlaybackContentId(),
                        position,
                        duration
                );
            }
        }
    }

    private void releasePlayer() {
        // The timer is cancelled first so a queued runnable cannot act on the player being
        // released. Nulling both fields lets exoPlayer null checks elsewhere treat playback as
        // stopped.
        cancelSourceTimeout();
        ExoPlaybackUtil.releasePlayer(exoPlayer, imaAdsLoader);
        exoPlayer = null;
        imaAdsLoader = null;
        // Detaching the listener and the player keeps the view from calling back into, or drawing,
        // the released player.
        exoPlayerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) null);
        exoPlayerView.setPlayer(null);
    }

    private boolean hasSettingOptions() {
        // For a non-live item this is true regardless of the other options. For a live item it
        // needs quality, subtitle or language choices.
        return hasQualityOptions() || hasSubtitleOptions() || hasLanguageOptions() || !itemPlayer.isLive();
    }

    private void toggleFullscreen() {
        // Only the flag is flipped and the event posted. The icons and resize mode are updated in
        // getFullScreen when the event arrives.
        isFullScr = !isFullScr;
        Events.FullScreen fullScreen = new Events.FullScreen();
        fullScreen.setFullScreen(isFullScr);
        GlobalBus.getBus().post(fullScreen);
    }

    private void updateOverlayControlsForExo(int visibility, boolean isLive) {
        boolean controllerVisible = visibility == View.VISIBLE;
        // The standalone icons are hidden in ExoPlayer mode, where the controller has its own
        // fullscreen and setting buttons.
        imgFull.setVisibility(View.GONE);
        imgSetting.setVisibility(View.GONE);
        if (controllerTopBar != null) {
            controllerTopBar.setVisibility(View.GONE);
        }
        if (controllerBack != null) {
            controllerBack.setVisibility(View.GONE);
        }
        if (controllerFull != null) {
            controllerFull.setVisibility(controllerVisible ? View.VISIBLE : View.GONE);
        }
        if (controllerInfo != null) {
            controllerInfo.setVisibility(View.GONE);
        }
        if (controllerSetting != null) {
            controllerSetting.setVisibility((controllerVisible && !isLive && hasSettingOptions()) ? View.VISIBLE : View.GONE);
        }
        if (controllerAudio != null) {
            controllerAudio.setVisibility(controllerVisible ? View.VISIBLE : View.GONE);
        }
        if (controllerSubtitle != null) {
            controllerSubtitle.setVisibility(controllerVisible && hasSubtitleOptions() ? View.VISIBLE : View.GONE);
        }
        if (controllerQuality != null) {
            controllerQuality.setVisibility(View.GONE);
        }
        if (controllerSpeed != null) {
            controllerSpeed.setVisibility(View.GONE);
        }
        if (controllerResize != null) {
            // The resize toggle is offered only in fullscreen or portrait mode, and only while the
            // controller is visible, matching applyResizeMode, which ignores the toggle inline.
            controllerResize.setVisibility(!isFullScr && !isPortraitPlayerMode
                    ? View.GONE
                    : controllerVisible ? View.VISIBLE : View.GONE);
        }
        if (controllerPortrait != null) {
            controllerPortrait.setVisibility(controllerVisible ? View.VISIBLE : View.GONE);
            controllerPortrait.setAlpha(isPortraitPlayerMode ? 1f : 0.7f);
        }
        if (controllerCast != null) {
            controllerCast.setVisibility(controllerVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void setupCastButton() {
        if (controllerCast == null) {
            return;
        }
        // If setting up the cast button throws, the button is hidden rather than shown in a
        // non-working state.
        try {
            CastButtonFactory.setUpMediaRouteButton(requireContext(), controllerCast);
        } catch (Exception ignored) {
            controllerCast.setVisibility(View.GONE);
        }
    }

    private void toggleResizeMode() {
        // The choice is remembered, and applyResizeMode uses it only in fullscreen or portrait
        // mode.
        isVideoSizedFullscreen = !isVideoSizedFullscreen;
        applyResizeMode();
        updateResizeModeLabel();
    }

    private void applyResizeMode() {
        if (exoPlayerView == null) {
            return;
        }
        // Inline playback is fixed to FIT, whatever isVideoSizedFullscreen says. In fullscreen or
        // portrait mode the flag picks FIT or ZOOM.
        if (!isFullScr && !isPortraitPlayerMode) {
            exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            return;
        }
        exoPlayerView.setResizeMode(isVideoSizedFullscreen
                ? AspectRatioFrameLayout.RESIZE_MODE_FIT
                : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
    }

    private void updateResizeModeLabel() {
        if (controllerResize == null) {
            return;
        }
        // The label follows the flag even inline, where the flag currently has no visible effect.
        controllerResize.setText(isVideoSizedFullscreen
                ? getString(R.string.player_resize_video)
                : getString(R.string.player_resize_screen));
    }

    private void togglePortraitPlayerMode() {
        // The flag is flipped and applied to the icon at once. The event is posted so
        // onPortraitPlayerModeChanged applies the resize mode.
        isPortraitPlayerMode = !isPortraitPlayerMode;
        if (controllerPortrait != null) {
            controllerPortrait.setAlpha(isPortraitPlayerMode ? 1f : 0.7f);
        }
        Events.PortraitPlayerMode event = new Events.PortraitPlayerMode();
        event.setEnabled(isPortraitPlayerMode);
        GlobalBus.getBus().post(event);
    }

    private int resolveSavedProgressPercent() {
        if (itemPlayer == null || TextUtils.isEmpty(itemPlayer.getPlaybackKey())) {
            return -1;
        }
        int percent = MyApplication.getInstance().getPlaybackProgressPercent(itemPlayer.getPlaybackKey());
        // A zero or negative stored percent is treated as having no saved progress.
        return percent > 0 ? percent : -1;
    }

    private long resolveSavedProgressPositionMs() {
        if (itemPlayer == null || TextUtils.isEmpty(itemPlayer.getPlaybackKey())) {
            return -1L;
        }
        long positionMs = MyApplication.getInstance().getPlaybackPositionMs(itemPlayer.getPlaybackKey());
        // A zero or negative stored position is treated as having no saved progress, as with the
        // percent.
        return positionMs > 0 ? positionMs : -1L;
    }

    private void maybeApplySavedSeek() {
        if (exoPlayer == null) {
            return;
        }
        long duration = exoPlayer.getDuration();
        // An unknown or zero duration leaves the pending values in place for a later READY.
        if (duration == C.TIME_UNSET || duration <= 0) {
            return;
        }

        long seekMs = -1L;
        // The stored position takes precedence and is clamped to one second before the end. For
        // example, 125000 with duration 120000 seeks to 119000, and with duration 500 it clamps to
        // 0, so no seek happens. A percent is used only without a position: 40 % of 600000 gives
        // 240000.
        if (pendingSeekPositionMs > 0) {
            seekMs = Math.min(pendingSeekPositionMs, Math.max(0L, duration - 1000L));
        } else if (pendingSeekPercent > 0) {
            seekMs = Math.max(0L, Math.round(duration * pendingSeekPercent / 100.0));
        }

        if (seekMs > 0) {
            exoPlayer.seekTo(seekMs);
        }
        // The pending values are cleared even when no seek was made, so the resume is tried only
        // once per player.
        pendingSeekPositionMs = -1L;
        pendingSeekPercent = -1;
    }

    private float getSelectedSpeed(int checkedId) {
        // Any id other than the four listed, btnSpeed1 or no checked button included, gives normal
        // speed 1.0.
        if (checkedId == R.id.btnSpeed05) {
            return 0.5f;
        } else if (checkedId == R.id.btnSpeed125) {
            return 1.25f;
        } else if (checkedId == R.id.btnSpeed15) {
            return 1.5f;
        } else if (checkedId == R.id.btnSpeed2) {
            return 2f;
        }
        return 1.0f;
    }

    private int getSelectedQualityPosition(int checkedId) {
        // The inverse of getSelectedQualityButton: btn420p gives 1, btn720p 2, btn1080p 3, and
        // anything else 0.
        if (checkedId == R.id.btn420p) {
            return 1;
        } else if (checkedId == R.id.btn720p) {
            return 2;
        } else if (checkedId == R.id.btn1080p) {
            return 3;
        }
        return 0; // AUTO
    }

    private class PlayerBridge {
        @JavascriptInterface
        public void onVideoError(String message) {
            if (getActivity() == null) {
                return;
            }
            requireActivity().runOnUiThread(() -> showRetry());
        }
    }

    /**
     * Receives the option string that the user confirmed in showVariantChoiceDialog.
     */
    private interface VariantChoiceListener {
        void onSelected(String value);
    }
}
