/*
 * Runs the live-TV screen. It loads categories, then the channels of the selected category, then
 * per-channel details and EPG guide data, and plays the tapped channel in an embedded child player
 * fragment. On a successful category response, selectCategory calls loadChannelsForCategory, which
 * can fall back to a filter query before bindChannels fills channelItems. bindChannels then starts
 * the detail and EPG requests and a 15-second refresh loop. Every asynchronous callback compares
 * its captured request number with categoryRequestSerial or channelRequestSerial and checks
 * isAdded, so answers for an older category or a destroyed view are dropped. Fullscreen is
 * switched by a bus event and changes layout weights, window flags and orientation together.
 */
package com.app.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.LiveCategoryPillAdapter;
import com.app.adapter.LiveChannelRowAdapter;
import com.app.item.ItemPlayer;
import com.app.item.LiveCategoryItem;
import com.app.item.LiveChannelItem;
import com.app.truefutv.MainActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.Events;
import com.app.util.GlobalBus;
import com.app.util.HttpClientProvider;
import com.app.util.ImageLoader;
import com.app.util.LiveEpgService;
import com.app.util.NetworkUtils;
import com.app.util.StreamVariantUtil;
import com.app.util.TopNavigationComponent;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself on GlobalBus in onCreateView and unregisters in onDestroyView, so
 * onFullScreenChanged only receives events while a view exists.
 */
public class TVFragment extends Fragment {

    /**
     * Used both as the first delay in startEpgRefreshLoop and as the delay the runnable uses to
     * re-post itself.
     */
    private static final long EPG_REFRESH_INTERVAL_MS = 15_000L;

    private LinearLayout liveMainContainer;
    private LinearLayout channelPanel;
    private FrameLayout playerSection;
    private ImageView ivInlineBackdrop;
    private RecyclerView rvCategoryPills;
    private RecyclerView rvLiveChannels;
    private FrameLayout inlinePlayerContainer;
    private ProgressBar progressInlinePlayer;
    private View tvInlinePlayerHint;
    private ProgressBar progressBar;
    private LinearLayout lytNotFound;
    private View lytLoadingSkeleton;
    private MaterialButton btnBackHome;
    private MaterialButton btnRetryLoadChannels;
    private TextView tvNotFoundMessage;
    private View viewNowPlayingScrim;
    private View lytNowPlayingOverlayInfo;
    private MaterialCardView cardNowPlaying;
    private ImageView ivNowPlayingBackdrop;
    private TextView tvNowPlayingLabel;
    private TextView tvNowPlayingCategory;
    private TextView tvNowPlayingChannel;
    private TextView tvNowPlayingProgram;
    private TextView tvNowPlayingSchedule;
    private TextView tvNowPlayingLive;
    private ProgressBar progressNowPlaying;

    /**
     * Rebuilt in place by clear and addAll, then handed to the pill adapter through setItems.
     * Index positions in this list are what selectCategory and the pill click listener pass
     * around.
     */
    private final ArrayList<LiveCategoryItem> categoryItems = new ArrayList<>();
    /**
     * The list the refresh loop, EPG callbacks and detail callbacks search by channel id. Its
     * objects can be swapped on every bindChannels, which is why callbacks look items up again
     * instead of trusting the instance they captured.
     */
    private final ArrayList<LiveChannelItem> channelItems = new ArrayList<>();
    private LiveCategoryPillAdapter categoryAdapter;
    private LiveChannelRowAdapter channelAdapter;
    /**
     * One service instance serves two jobs: extracting schedules embedded in channel JSON, and
     * fetching schedules from a channel's own EPG source URL.
     */
    private final LiveEpgService liveEpgService = new LiveEpgService();
    /**
     * Bound to the main looper, so the refresh runnable touches views and adapters on the UI
     * thread.
     */
    private final Handler epgRefreshHandler = new Handler(Looper.getMainLooper());

    /**
     * An empty string is the id of the built-in featured category. It is remembered across
     * category reloads so loadCategories can reselect the same pill.
     */
    private String selectedCategoryId = "";
    /**
     * Kept across channel reloads while the id still exists in the new list. Otherwise
     * bindChannels resets it to the first channel's id.
     */
    private String activeChannelId = "";
    // Incremented per request so that responses of superseded requests are ignored
    private int categoryRequestSerial = 0;
    /**
     * Also guards the details, fallback and EPG callbacks. Incrementing it anywhere invalidates
     * every outstanding channel-related response at once.
     */
    private int channelRequestSerial = 0;
    /**
     * Starts at 1 so the divisor in updateNavigationChrome is never zero before onCreateView
     * computes the real range.
     */
    private int heroFadeRangePx = 1;
    /**
     * Overwritten by every call to resolveInlinePlayerHeight, so it holds the most recently
     * computed inline height.
     */
    private int defaultPlayerHeightPx = 0;
    /**
     * Set by the insets listener. It is added to the player section's top padding only when not in
     * fullscreen.
     */
    private int statusBarInsetTopPx = 0;
    /**
     * Captured from the inflated layout so exitInlineFullscreen can put back the original top
     * padding. The insets listener adds to the bottom base instead of compounding on the current
     * padding.
     */
    private int channelPanelBaseTopPaddingPx = 0;
    private int channelPanelBaseBottomPaddingPx = 0;
    /**
     * Holds the first visible channel row and its pixel offset from before fullscreen. NO_POSITION
     * means nothing was saved, and then restore does nothing.
     */
    private int savedFirstVisiblePosition = RecyclerView.NO_POSITION;
    private int savedFirstVisibleTopOffset = 0;
    /**
     * Each pass advances every channel's runtime state to the current time and asks the adapter to
     * rebind timing for the visible rows. It then re-posts itself, so it keeps running until it is
     * removed or hits the early return.
     */
    private final Runnable epgRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here without re-posting ends the loop. It only restarts through
            // startEpgRefreshLoop, from onResume, onHiddenChanged or bindChannels.
            if (!isAdded() || channelItems.isEmpty()) {
                return;
            }
            long nowMs = System.currentTimeMillis();
            for (LiveChannelItem channelItem : channelItems) {
                channelItem.updateRuntimeState(nowMs);
                // Only channels without a full schedule whose current program has ended are
                // re-fetched. forceRefresh=true bypasses the fetch-attempted flag that would
                // otherwise block a second request.
                if (shouldRefreshExpiredProgram(channelItem, nowMs)) {
                    // Passing the live serial makes the response count as belonging to the current
                    // channel list.
                    requestEpgFromSource(channelItem, channelRequestSerial, true);
                }
            }
            // findActiveChannelItem falls back to the first channel, so the card still refreshes
            // when the active id has gone missing.
            updateNowPlayingCard(findActiveChannelItem());
            if (channelAdapter != null) {
                // With a LinearLayoutManager only the visible range is rebound. For example, rows
                // 3 to 9 on screen means only those rows get the timing update instead of the
                // whole list.
                RecyclerView.LayoutManager layoutManager = rvLiveChannels != null ? rvLiveChannels.getLayoutManager() : null;
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    channelAdapter.notifyTimingUpdated(linearLayoutManager.findFirstVisibleItemPosition(), linearLayoutManager.findLastVisibleItemPosition());
                } else {
                    channelAdapter.notifyTimingUpdated();
                }
            }
            // Re-posting at the end means the 15-second gap is measured from the end of this pass,
            // not from its start.
            epgRefreshHandler.postDelayed(this, EPG_REFRESH_INTERVAL_MS);
        }
    };

    /**
     * Wires both lists, click handlers and insets, then starts the category request if the device
     * reports a connection. Otherwise it shows the not-found state with a toast immediately.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tv_live, container, false);
        // Must be paired with the unregister in onDestroyView. Otherwise the bus would keep
        // delivering fullscreen events to a fragment without views.
        GlobalBus.getBus().register(this);

        liveMainContainer    = rootView.findViewById(R.id.liveMainContainer);
        channelPanel         = rootView.findViewById(R.id.channelPanel);
        playerSection        = rootView.findViewById(R.id.playerSection);
        ivInlineBackdrop     = rootView.findViewById(R.id.ivInlineBackdrop);
        rvCategoryPills      = rootView.findViewById(R.id.rvCategoryPills);
        rvLiveChannels       = rootView.findViewById(R.id.rvLiveChannels);
        inlinePlayerContainer   = rootView.findViewById(R.id.inlinePlayerContainer);
        progressInlinePlayer    = rootView.findViewById(R.id.progressInlinePlayer);
        tvInlinePlayerHint      = rootView.findViewById(R.id.tvInlinePlayerHint);
        progressBar          = rootView.findViewById(R.id.progressBar);
        lytNotFound          = rootView.findViewById(R.id.lyt_not_found);
        lytLoadingSkeleton   = rootView.findViewById(R.id.lytLoadingSkeleton);
        btnBackHome          = rootView.findViewById(R.id.btnBackHome);
        btnRetryLoadChannels = rootView.findViewById(R.id.btnRetryLoadChannels);
        tvNotFoundMessage    = rootView.findViewById(R.id.tvNotFoundMessage);
        viewNowPlayingScrim  = rootView.findViewById(R.id.viewNowPlayingScrim);
        lytNowPlayingOverlayInfo = rootView.findViewById(R.id.lytNowPlayingOverlayInfo);
        cardNowPlaying       = rootView.findViewById(R.id.cardNowPlaying);
        ivNowPlayingBackdrop = rootView.findViewById(R.id.ivNowPlayingBackdrop);
        tvNowPlayingLabel    = rootView.findViewById(R.id.tvNowPlayingLabel);
        tvNowPlayingCategory = rootView.findViewById(R.id.tvNowPlayingCategory);
        tvNowPlayingChannel  = rootView.findViewById(R.id.tvNowPlayingChannel);
        tvNowPlayingProgram  = rootView.findViewById(R.id.tvNowPlayingProgram);
        tvNowPlayingSchedule = rootView.findViewById(R.id.tvNowPlayingSchedule);
        tvNowPlayingLive     = rootView.findViewById(R.id.tvNowPlayingLive);
        progressNowPlaying   = rootView.findViewById(R.id.progressNowPlaying);
        // The scroll distance over which the bottom navigation fades fully. For example, a 2400 px
        // tall screen at density 3 gives max(660, 816) = 816 px.
        heroFadeRangePx = Math.max(dp(220), Math.round(getResources().getDisplayMetrics().heightPixels * 0.34f));
        // A 16:9 height for the full screen width, at least 210 dp. For example, 1080 px wide at
        // density 3 gives max(630, 608) = 630 px.
        defaultPlayerHeightPx = Math.max(dp(210), Math.round(getResources().getDisplayMetrics().widthPixels * (9f / 16f)));
        // The base paddings fall back to 10 dp when the panel is absent from the layout.
        channelPanelBaseTopPaddingPx = channelPanel != null ? channelPanel.getPaddingTop() : dp(10);
        channelPanelBaseBottomPaddingPx = channelPanel != null ? channelPanel.getPaddingBottom() : dp(10);
        // Posted so that it runs after layout, when playerSection has a real width. Before that,
        // resolveInlinePlayerHeight would fall back to the screen width.
        playerSection.post(this::updateInlinePlayerSectionHeight);
        applySystemInsets(rootView);

        View topNavigationContainer = rootView.findViewById(R.id.topNavigationContainer);
        if (topNavigationContainer != null) {
            // This screen hides the shared top navigation container from its own layout.
            topNavigationContainer.setVisibility(View.GONE);
        }

        rvCategoryPills.setHasFixedSize(false);
        rvCategoryPills.setNestedScrollingEnabled(false);
        rvCategoryPills.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        rvCategoryPills.setItemViewCacheSize(8);
        // No item animator, so the frequent partial rebinds from the refresh loop and EPG
        // callbacks change rows in place without change animations.
        rvCategoryPills.setItemAnimator(null);
        categoryAdapter = new LiveCategoryPillAdapter();
        rvCategoryPills.setAdapter(categoryAdapter);
        // A user tap passes forceRemote=true, which scrolls the channel list to the top and plays
        // the dim-and-restore fade before loading. Programmatic selections skip both.
        categoryAdapter.setOnCategoryClickListener((item, position) -> selectCategory(position, true));
        rvCategoryPills.setVisibility(View.VISIBLE);

        rvLiveChannels.setHasFixedSize(true);
        rvLiveChannels.setNestedScrollingEnabled(true);
        rvLiveChannels.setLayoutManager(new LinearLayoutManager(getContext()));
        rvLiveChannels.setItemViewCacheSize(14);
        rvLiveChannels.setItemAnimator(null);
        channelAdapter = new LiveChannelRowAdapter();
        rvLiveChannels.setAdapter(channelAdapter);
        // Tapping a row and tapping its watch-now button lead to the same inline playback path.
        channelAdapter.setOnChannelActionListener(new LiveChannelRowAdapter.OnChannelActionListener() {
            @Override
            public void onChannelClick(LiveChannelItem item) {
                playChannelInline(item);
            }

            @Override
            public void onWatchNowClick(LiveChannelItem item) {
                playChannelInline(item);
            }
        });

        if (cardNowPlaying != null) {
            // Tapping the now-playing card starts the active channel, or the first channel if no
            // active id matches.
            cardNowPlaying.setOnClickListener(v -> {
                LiveChannelItem nowPlayingItem = findActiveChannelItem();
                if (nowPlayingItem != null) {
                    playChannelInline(nowPlayingItem);
                }
            });
        }

        // Scrolling the channel list drives the bottom navigation fade through the list's vertical
        // scroll offset.
        rvLiveChannels.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                updateNavigationChrome(recyclerView.computeVerticalScrollOffset());
            }
        });

        if (btnBackHome != null) {
            btnBackHome.setOnClickListener(v -> {
                // Navigation is only possible when hosted in MainActivity. In any other activity
                // the button does nothing.
                if (!(requireActivity() instanceof MainActivity)) {
                    return;
                }
                ((MainActivity) requireActivity()).navigateToTopTab(TopNavigationComponent.Tab.HOME);
            });
        }

        if (btnRetryLoadChannels != null) {
            // Retry checks connectivity first. While still offline it keeps the not-found state
            // and toasts instead of firing a request that would fail.
            btnRetryLoadChannels.setOnClickListener(v -> {
                Context context = getContext();
                if (context == null || !NetworkUtils.isConnected(context)) {
                    showNotFound(true);
                    if (context != null) {
                        Toast.makeText(context, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // Hiding not-found before loadCategories lets showLoading decide between the
                // skeleton and the spinner.
                showNotFound(false);
                loadCategories();
            });
        }

        // Initial load, run only when NetworkUtils reports a connection.
        Context context = getContext();
        if (context != null && NetworkUtils.isConnected(context)) {
            loadCategories();
        } else {
            // Offline start: the loading state is cleared explicitly so no skeleton pulses behind
            // the not-found layout.
            showLoading(false);
            showNotFound(true);
            if (context != null) {
                Toast.makeText(context, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
            }
        }

        return rootView;
    }

    /**
     * Restores the host activity's chrome for the channels tab, re-syncs the navigation fade to
     * the current scroll offset, and restarts the EPG loop, which onPause stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (requireActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.setHomeChrome(true);
            mainActivity.showBottomNavigation();
            mainActivity.setCurrentTopTab(TopNavigationComponent.Tab.CHANNELS);
        }
        updateNavigationChrome(rvLiveChannels != null ? rvLiveChannels.computeVerticalScrollOffset() : 0);
        startEpgRefreshLoop();
    }

    /**
     * Stops the loop and skeleton animation, and removes the inline player so playback does not
     * continue while paused. Leaving fullscreen here also restores the window flags and portrait
     * orientation.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopEpgRefreshLoop();
        stopSkeletonPulse();
        clearInlinePlayer();
        if (isInlineFullscreen) {
            exitInlineFullscreen();
        }
    }

    /**
     * Handles show and hide transactions, where onPause is not called. Hiding mirrors the onPause
     * teardown, and showing mirrors onResume's loop restart without touching the activity chrome.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!isAdded()) {
            return;
        }

        if (hidden) {
            stopEpgRefreshLoop();
            clearInlinePlayer();
            if (isInlineFullscreen) {
                exitInlineFullscreen();
            }
            return;
        }

        updateNavigationChrome(rvLiveChannels != null ? rvLiveChannels.computeVerticalScrollOffset() : 0);
        startEpgRefreshLoop();
    }

    /**
     * Bumping both serials makes every pending category, channel, details and EPG callback fail
     * its request-number check. The bus unregister is wrapped in try so a failure there cannot
     * break view destruction.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopEpgRefreshLoop();
        stopSkeletonPulse();
        categoryRequestSerial++;
        channelRequestSerial++;
        clearInlinePlayer();
        if (isInlineFullscreen) {
            exitInlineFullscreen();
        }
        try {
            GlobalBus.getBus().unregister(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Requests the category list. Whether it succeeds, fails or returns nothing usable, it ends in
     * selectCategory, which triggers the channel load.
     */
    private void loadCategories() {
        showLoading(true);
        // Pre-incrementing gives this request a fresh number. Any older category response still in
        // flight then fails the equality check and is ignored.
        final int requestId = ++categoryRequestSerial;

        AsyncHttpClient asyncHttpClient = HttpClientProvider.newClient();

        RequestParams requestParams = new RequestParams();
        // The request body is the Gson-serialized API object plus extra properties, Base64-encoded
        // into a single "data" form field. The same scheme is used by the channel, filter and
        // details requests.
        JsonObject mainObject = (JsonObject) new Gson().toJsonTree(new API());
        MyApplication myApplication = MyApplication.getInstance();
        // Logged-out users send an empty user_id instead of omitting the field.
        mainObject.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getSavedUserId() : "");
        requestParams.put("data", API.toBase64(mainObject.toString()));

        asyncHttpClient.post(Constant.TV_CATEGORY_URL, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!isAdded() || requestId != categoryRequestSerial) {
                    return;
                }
                ArrayList<LiveCategoryItem> parsedCategories = parseCategoryList(responseBody);
                // An empty or unparseable response still yields one selectable featured category
                // with an empty id, so the screen always gets a channel load.
                if (parsedCategories.isEmpty()) {
                    parsedCategories = defaultCategoryList();
                }

                categoryItems.clear();
                categoryItems.addAll(parsedCategories);
                categoryAdapter.setItems(categoryItems);

                if (categoryItems.isEmpty()) {
                    showLoading(false);
                    showNotFound(true);
                    return;
                }

                // Reselects the previously chosen category after a reload. For example, if id "7"
                // now sits at index 2, index 2 is selected. An unknown or empty id selects index
                // 0.
                int selectedIndex = findCategoryIndex(selectedCategoryId);
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                selectCategory(selectedIndex, false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On network failure the previous selection is not looked up. The featured
                // fallback at index 0 is always selected.
                if (!isAdded() || requestId != categoryRequestSerial) {
                    return;
                }
                categoryItems.clear();
                categoryItems.addAll(defaultCategoryList());
                categoryAdapter.setItems(categoryItems);
                if (categoryItems.isEmpty()) {
                    showLoading(false);
                    showNotFound(true);
                    return;
                }
                selectCategory(0, false);
            }
        });
    }

    /**
     * Ignores out-of-range positions, which protects against clicks that arrive after the category
     * list has shrunk.
     */
    private void selectCategory(int position, boolean forceRemote) {
        if (position < 0 || position >= categoryItems.size()) {
            return;
        }

        LiveCategoryItem selectedCategory = categoryItems.get(position);
        selectedCategoryId = selectedCategory.getCategoryId();
        categoryAdapter.setSelectedIndex(position);
        if (rvCategoryPills != null) {
            rvCategoryPills.smoothScrollToPosition(position);
        }

        // Only user taps get the dim to 0.42 over 110 ms and back to 1 over 180 ms. The pending
        // animation is cancelled first so rapid taps don't stack fades.
        if (forceRemote && rvLiveChannels != null) {
            rvLiveChannels.scrollToPosition(0);
            rvLiveChannels.animate().cancel();
            rvLiveChannels.animate().alpha(0.42f).setDuration(110L).withEndAction(() -> {
                if (rvLiveChannels != null) {
                    rvLiveChannels.animate().alpha(1f).setDuration(180L).start();
                }
            }).start();
        }

        // Channels are reloaded even when the same category is tapped again.
        loadChannelsForCategory(selectedCategoryId);
    }

    /**
     * Loads the channels of one category. An empty array or a network failure falls through to the
     * filter endpoint under the same request number, so the pair counts as one request for
     * staleness checks.
     */
    private void loadChannelsForCategory(String categoryId) {
        showLoading(true);
        // This new number also invalidates outstanding EPG and details callbacks from the previous
        // channel list.
        final int requestId = ++channelRequestSerial;

        AsyncHttpClient asyncHttpClient = HttpClientProvider.newClient();

        RequestParams requestParams = new RequestParams();
        JsonObject mainObject = (JsonObject) new Gson().toJsonTree(new API());
        MyApplication myApplication = MyApplication.getInstance();
        mainObject.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getSavedUserId() : "");
        // A null category id is sent as an empty cat_id, which is what the featured fallback
        // category carries.
        mainObject.addProperty("cat_id", categoryId == null ? "" : categoryId);
        requestParams.put("data", API.toBase64(mainObject.toString()));

        asyncHttpClient.post(Constant.TV_BY_CATEGORY_URL, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!isAdded() || requestId != channelRequestSerial) {
                    return;
                }

                JSONArray channelArray = parseChannelArray(responseBody);

                if (channelArray.length() == 0) {
                    // The filter fallback runs when the response parses to an empty array,
                    // including when the body is not valid JSON.
                    loadChannelsWithFilterFallback(categoryId, requestId);
                    return;
                }

                bindChannels(channelArray, requestId);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isAdded() || requestId != channelRequestSerial) {
                    return;
                }
                loadChannelsWithFilterFallback(categoryId, requestId);
            }
        });
    }

    /**
     * Second attempt with filter "new" and page 1. Unlike the category call, this request sends no
     * user_id. It never calls showLoading itself and relies on the caller's loading state.
     */
    private void loadChannelsWithFilterFallback(String categoryId, int requestId) {
        AsyncHttpClient asyncHttpClient = HttpClientProvider.newClient();

        RequestParams requestParams = new RequestParams();
        JsonObject mainObject = (JsonObject) new Gson().toJsonTree(new API());
        mainObject.addProperty("cat_id", categoryId == null ? "" : categoryId);
        mainObject.addProperty("filter", "new");
        requestParams.put("data", API.toBase64(mainObject.toString()));
        requestParams.put("page", 1);

        asyncHttpClient.post(Constant.TV_FILTER_URL, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!isAdded() || requestId != channelRequestSerial) {
                    return;
                }
                JSONArray channelArray = parseChannelArray(responseBody);

                // An empty array is still bound, and bindChannels then shows the not-found state.
                bindChannels(channelArray, requestId);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isAdded() || requestId != channelRequestSerial) {
                    return;
                }
                // Clearing the list and pushing it to the adapter ensures rows from a previous
                // category do not remain under the not-found layout.
                channelItems.clear();
                channelAdapter.setItems(channelItems);
                showLoading(false);
                showNotFound(true);
            }
        });
    }

    /**
     * Replaces channelItems with the parsed result, keeps or picks the active channel, refreshes
     * the card and backdrop, and then kicks off missing EPG work and the refresh loop.
     */
    private void bindChannels(JSONArray jsonArray, int requestId) {
        // Parsing happens before the staleness check. The check then repeats the caller's test
        // right before shared state is mutated.
        ArrayList<LiveChannelItem> parsed = parseChannelList(jsonArray);
        if (!isAdded() || requestId != channelRequestSerial) {
            return;
        }

        // Runs before channelItems changes, so pills can be inferred from the new channels when
        // the server supplied no real categories.
        ensureVisibleCategoryPills(parsed);

        channelItems.clear();
        channelItems.addAll(parsed);

        showLoading(false);
        // With no channels, showLoading(false) has already run, so not-found replaces the list
        // without a skeleton left behind.
        if (channelItems.isEmpty()) {
            channelAdapter.setItems(channelItems);
            showNotFound(true);
            return;
        }

        showNotFound(false);
        // Keeps the previous active channel if it exists in the new list. For example, active id
        // "12" survives a reload that still contains "12". Otherwise the first row, after sorting
        // by order, becomes active.
        if (!containsChannel(activeChannelId)) {
            activeChannelId = channelItems.get(0).getChannelId();
        }
        channelAdapter.setItems(channelItems);
        channelAdapter.setActiveChannelId(activeChannelId);
        if (rvLiveChannels != null) {
            rvLiveChannels.animate().cancel();
            // Alpha is forced to 0 and faded to 1 over 220 ms, replacing any half-finished
            // category fade.
            rvLiveChannels.setAlpha(0f);
            rvLiveChannels.animate().alpha(1f).setDuration(220L).start();
        }
        LiveChannelItem activeChannel = findActiveChannelItem();
        updateNowPlayingCard(activeChannel);
        updateInlineBackdrop(activeChannel);
        // The overlay stays hidden while a player fragment is attached, so switching categories
        // does not cover a running stream.
        setNowPlayingOverlayVisible(!hasInlinePlayerAttached());
        // Passes the serial of this bind, so EPG and detail answers are dropped if another
        // category is bound before they arrive.
        requestMissingEpgData(requestId);
        // Restarting removes any pending tick first, so binding twice does not create two loops.
        startEpgRefreshLoop();
    }

    /**
     * For each channel, one follow-up is chosen. Channels without a schedule window whose details
     * were never fetched get a details request, which may itself trigger an EPG fetch afterwards.
     * Channels that have an EPG source but no window and no earlier attempt get a direct EPG
     * request. All others are skipped.
     */
    private void requestMissingEpgData(int requestId) {
        for (LiveChannelItem channelItem : channelItems) {
            if (channelItem == null) {
                continue;
            }

            // The details path wins over the direct EPG path, because details can supply the EPG
            // source URL and inline schedule that the list response may lack.
            if (!channelItem.hasScheduleWindow() && !channelItem.isDetailsFetchAttempted() && !channelItem.isEpgRequestInProgress()) {
                fetchChannelDetails(channelItem, false, requestId);
                continue;
            }

            if (channelItem.isEpgRequestInProgress()
                    || channelItem.isEpgFetchAttempted()
                    || channelItem.hasScheduleWindow()
                    || !channelItem.hasEpgSource()) {
                continue;
            }

            requestEpgFromSource(channelItem, requestId, false);
        }
    }

    /**
     * Fetches a schedule from the channel's EPG source URL. It returns early for channels without
     * a source, with a request already in flight, or, unless forced, with an earlier attempt.
     */
    private void requestEpgFromSource(LiveChannelItem channelItem, int requestId, boolean forceRefresh) {
        if (!channelItem.hasEpgSource()) {
            return;
        }

        if (channelItem.isEpgRequestInProgress()) {
            return;
        }

        if (!forceRefresh && channelItem.isEpgFetchAttempted()) {
            return;
        }

        // Both flags are set before the asynchronous call, so a second call made during the
        // request returns at the in-progress check.
        channelItem.setEpgFetchAttempted(true);
        channelItem.setEpgRequestInProgress(true);

        long nowMs = System.currentTimeMillis();

        // Passes the current time, both the channel id and the xmltv id, and the force flag to the
        // service, which picks the current program from them.
        liveEpgService.fetchScheduleFromSource(channelItem.getEpgSourceUrl(), nowMs, channelItem.getChannelId(), channelItem.getXmltvChannelId(), forceRefresh, new LiveEpgService.ScheduleCallback() {
            @Override
            public void onSuccess(ArrayList<LiveEpgService.ProgramSnapshot> programs, LiveEpgService.ProgramSnapshot currentProgram) {
                // A stale answer still clears the in-progress flag on the captured object.
                // Otherwise that channel would never be requested again.
                if (!isAdded() || requestId != channelRequestSerial) {
                    channelItem.setEpgRequestInProgress(false);
                    return;
                }

                // The channel is looked up by id because the list may have been rebuilt. The
                // update lands on whichever object currently represents that channel.
                int index = findChannelIndex(channelItem.getChannelId());
                if (index < 0 || index >= channelItems.size()) {
                    channelItem.setEpgRequestInProgress(false);
                    return;
                }

                LiveChannelItem targetItem = channelItems.get(index);
                targetItem.setEpgRequestInProgress(false);
                targetItem.setProgramSchedule(programs);
                if (currentProgram != null) {
                    // The snapshot is applied after the schedule so its non-empty fields win over
                    // values derived from the schedule.
                    applySnapshot(targetItem, currentProgram);
                }
                targetItem.updateRuntimeState(System.currentTimeMillis());
                // The "time" payload lets the adapter rebind only the timing part of the row
                // instead of the whole view.
                channelAdapter.notifyItemChanged(index, "time");

                if (TextUtils.equals(activeChannelId, targetItem.getChannelId())) {
                    updateNowPlayingCard(targetItem);
                }
            }

            @Override
            public void onFailure() {
                int index = findChannelIndex(channelItem.getChannelId());
                if (index >= 0 && index < channelItems.size()) {
                    channelItems.get(index).setEpgRequestInProgress(false);
                } else {
                    channelItem.setEpgRequestInProgress(false);
                }
            }
        });
    }

    /**
     * True only for a channel with an EPG source, no request in flight, no full schedule, and a
     * known end time that has passed. For example, endMs 1000 at nowMs 1500 gives true. An unknown
     * end of 0 gives false, because a timeline cannot expire.
     */
    private boolean shouldRefreshExpiredProgram(LiveChannelItem channelItem, long nowMs) {
        if (channelItem == null || !channelItem.hasEpgSource() || channelItem.isEpgRequestInProgress()) {
            return false;
        }

        if (channelItem.hasProgramSchedule()) {
            return false;
        }

        long endMs = channelItem.getCurrentProgramEndMs();
        return endMs > 0L && nowMs >= endMs;
    }

    /**
     * Only non-empty titles and ratings and positive times overwrite the target, so a partial
     * snapshot never erases values already known.
     */
    private void applySnapshot(LiveChannelItem target, LiveEpgService.ProgramSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        if (!TextUtils.isEmpty(snapshot.title)) {
            target.setCurrentProgramTitle(snapshot.title);
        }
        if (!TextUtils.isEmpty(snapshot.nextTitle)) {
            target.setNextProgramTitle(snapshot.nextTitle);
        }
        if (!TextUtils.isEmpty(snapshot.contentRating)) {
            target.setContentRating(snapshot.contentRating);
        }
        if (snapshot.startMs > 0L) {
            target.setCurrentProgramStartMs(snapshot.startMs);
        }
        if (snapshot.endMs > 0L) {
            target.setCurrentProgramEndMs(snapshot.endMs);
        }
    }

    /**
     * Builds enabled categories from whichever array resolveCategoryArray finds. Name keys and id
     * keys are each tried in order and the first non-empty one wins.
     */
    private ArrayList<LiveCategoryItem> parseCategoryList(byte[] responseBody) {
        ArrayList<LiveCategoryItem> list = new ArrayList<>();
        if (responseBody == null) {
            return list;
        }

        // Any parsing exception stops the loop but keeps the entries parsed so far. Those are
        // still sorted and returned.
        try {
            // The bytes are decoded with the platform default charset.
            JSONObject root = new JSONObject(new String(responseBody));
            JSONArray arr = resolveCategoryArray(root);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject categoryObject = arr.optJSONObject(i);
                if (categoryObject == null || isStatusEnvelope(categoryObject)) {
                    continue;
                }
                String name = firstAvailableValue(categoryObject,
                        "category_name",
                        "cat_name",
                        "cat_title",
                        "category_title",
                        "tv_category",
                        "channel_category",
                        "title",
                        "name");
                // Entries without any name are skipped, because a pill needs a label.
                if (TextUtils.isEmpty(name)) {
                    continue;
                }

                LiveCategoryItem item = new LiveCategoryItem();
                String categoryId = firstAvailableValue(categoryObject,
                        "category_id",
                        "cat_id",
                        "tv_category_id",
                        "livetv_category_id",
                        "channel_category_id",
                        "category",
                        "id");
                // A missing id falls back to the array index as text. For example, the third entry
                // with no id gets "2", which is only stable while the server order stays the same.
                item.setCategoryId(TextUtils.isEmpty(categoryId) ? String.valueOf(i) : categoryId);
                item.setCategoryName(name);
                item.setEnabled(parseEnabledValue(categoryObject));
                // Missing or negative orders become Integer.MAX_VALUE. Collections.sort is stable,
                // so unordered categories keep server order at the end.
                item.setOrder(parsePositiveInt(firstAvailableValue(categoryObject,
                        "category_order",
                        "cat_order",
                        "tv_category_order",
                        "sort_order",
                        "order",
                        "position")));
                if (item.isEnabled()) {
                    list.add(item);
                }
            }
        } catch (Exception ignored) {
        }

        Collections.sort(list, Comparator.comparingInt(LiveCategoryItem::getOrder));
        return list;
    }

    /**
     * The single featured category used whenever the server gives nothing usable. Its empty id is
     * what shouldInferCategoriesFromChannels and loadChannelsForCategory treat as the default.
     */
    private ArrayList<LiveCategoryItem> defaultCategoryList() {
        ArrayList<LiveCategoryItem> list = new ArrayList<>();
        LiveCategoryItem item = new LiveCategoryItem();
        item.setCategoryId("");
        item.setCategoryName(getString(R.string.live_category_featured));
        item.setEnabled(true);
        item.setOrder(0);
        list.add(item);
        return list;
    }

    /**
     * Never returns null. A missing body or unparseable JSON gives an empty array, which callers
     * treat as "no channels".
     */
    private JSONArray parseChannelArray(byte[] responseBody) {
        if (responseBody == null) {
            return new JSONArray();
        }
        try {
            JSONObject root = new JSONObject(new String(responseBody));
            return resolveChannelArray(root);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Turns channel JSON into items, dropping non-objects, status-only envelopes and entries
     * without an id. The result is sorted by order, with unordered channels last in server order.
     */
    private ArrayList<LiveChannelItem> parseChannelList(JSONArray jsonArray) {
        ArrayList<LiveChannelItem> list = new ArrayList<>();
        long nowMs = System.currentTimeMillis();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.optJSONObject(i);
            if (object == null || isStatusEnvelope(object)) {
                continue;
            }

            String id = firstAvailableValue(object,
                    "tv_id",
                    "channel_id",
                    "id");
            if (TextUtils.isEmpty(id)) {
                continue;
            }

            LiveChannelItem item = new LiveChannelItem();
            item.setChannelId(id);
            item.setChannelName(firstAvailableValue(object,
                    "tv_title",
                    "channel_name",
                    "name",
                    "title"));
            item.setLogoUrl(firstAvailableValue(object,
                    "tv_logo",
                    "tv_poster",
                    "video_poster",
                    "poster",
                    "image",
                    "video_image"));
            item.setCategoryId(firstAvailableValue(object,
                    "category_id",
                    "cat_id"));
            item.setCategoryName(firstAvailableValue(object,
                    "category_name",
                    "category"));
            // A channel is premium only when its access value equals "Paid", ignoring case. Any
            // other or missing value means free.
            item.setPremium("Paid".equalsIgnoreCase(firstAvailableValue(object,
                    "tv_access",
                    "video_access")));
            item.setOrder(parsePositiveInt(firstAvailableValue(object,
                    "channel_order",
                    "tv_order",
                    "sort_order",
                    "order",
                    "position")));
            // Enrichment fills streams and EPG data, and runtime state is computed last so
            // progress and live flags reflect the freshly set times.
            enrichChannelFromJson(item, object, nowMs);
            item.updateRuntimeState(nowMs);
            list.add(item);
        }

        Collections.sort(list, Comparator.comparingInt(LiveChannelItem::getOrder));
        return list;
    }

    /**
     * Shared by the list parse and the details response. Stream URLs, type, xmltv id and EPG
     * source are set on every call from whatever this object holds, while program fields are only
     * filled where still empty.
     */
    private void enrichChannelFromJson(LiveChannelItem item, JSONObject object, long nowMs) {
        item.setStreamUrl(firstAvailableValue(object,
                "tv_url",
                "video_url",
                "stream_url",
                "url",
                "play_url",
                "hls_url",
                "m3u8"));
        item.setStreamUrl2(firstAvailableValue(object, "tv_url2", "video_url2", "stream_url2", "backup_url"));
        item.setStreamUrl3(firstAvailableValue(object, "tv_url3", "video_url3", "stream_url3", "backup_url_2"));
        item.setStreamType(firstAvailableValue(object, "tv_url_type", "video_type", "url_type"));
        // Alternative stream variants are read from the same JSON object by StreamVariantUtil.
        StreamVariantUtil.parseInto(item, object);
        item.setXmltvChannelId(firstAvailableValue(object,
                "xmltv_channel_id",
                "xmltv_id",
                "channel_xmltv_id",
                "epg_channel_id",
                "epg_id"));
        item.setEpgSourceUrl(firstAvailableValue(object,
                "epg_source_url",
                "epg_url",
                "epg_source",
                "guide_url",
                "guide_api_url",
                "epg_feed_url",
                "xmltv_url",
                "epg_link"));

        // An embedded schedule replaces the item's schedule only when non-empty, so a details
        // response without one keeps the existing schedule.
        ArrayList<LiveEpgService.ProgramSnapshot> inlineSchedule = liveEpgService
                .extractScheduleFromChannelJson(object, item.getChannelId(), item.getXmltvChannelId());
        if (!inlineSchedule.isEmpty()) {
            item.setProgramSchedule(inlineSchedule);
        }

        // The snapshot is evaluated at nowMs, so it describes the program airing at parse time.
        LiveEpgService.ProgramSnapshot snapshot = liveEpgService.parseFromChannelJson(object, nowMs, item.getChannelId(), item.getXmltvChannelId());
        if (snapshot != null) {
            applySnapshot(item, snapshot);
        }

        // Plain JSON fields only fill what the EPG data left empty, or the channel-name fallback
        if (TextUtils.isEmpty(item.getCurrentProgramTitle())
                || TextUtils.equals(item.getCurrentProgramTitle(), item.getChannelName())) {
            item.setCurrentProgramTitle(firstAvailableValue(object,
                    "current_program_title",
                    "program_title",
                    "current_title",
                    "now_program",
                    "program_now",
                    "epg_now_title",
                    "epg_current_title"));
        }
        if (TextUtils.isEmpty(item.getNextProgramTitle())) {
            item.setNextProgramTitle(firstAvailableValue(object,
                    "next_program_title",
                    "next_title",
                    "program_next",
                    "epg_next_title"));
        }
        if (TextUtils.isEmpty(item.getContentRating())) {
            item.setContentRating(firstAvailableValue(object,
                    "content_rating",
                    "age_rating",
                    "rating",
                    "epg_rating",
                    "censorship"));
        }
        // Start and end times come from plain fields only when still unknown. They go through
        // parseTimeToMillis, so "1500" becomes 1,500,000 ms and unparseable text stays 0.
        if (item.getCurrentProgramStartMs() <= 0L) {
            item.setCurrentProgramStartMs(parseTimeToMillis(firstAvailableValue(object,
                    "current_program_start",
                    "program_start",
                    "start_time",
                    "epg_start",
                    "epg_start_time",
                    "current_program_start_at",
                    "start_at",
                    "start_ts",
                    "start_timestamp")));
        }
        if (item.getCurrentProgramEndMs() <= 0L) {
            item.setCurrentProgramEndMs(parseTimeToMillis(firstAvailableValue(object,
                    "current_program_end",
                    "program_end",
                    "end_time",
                    "epg_end",
                    "epg_end_time",
                    "current_program_end_at",
                    "stop_at",
                    "stop_ts",
                    "end_at",
                    "end_ts",
                    "end_timestamp")));
        }

        // The title falls back to the channel name last. A later details pass still reads the
        // plain program-title fields over that fallback.
        if (TextUtils.isEmpty(item.getCurrentProgramTitle())) {
            item.setCurrentProgramTitle(item.getChannelName());
        }
    }

    /**
     * Finds the category array in several response shapes. It checks non-empty arrays under known
     * keys on the root, then the same keys inside a wrapper object, then a wrapper object that
     * itself looks like one category, then wrapper arrays. An empty array means nothing was found.
     */
    private JSONArray resolveCategoryArray(JSONObject root) {
        JSONArray direct = firstAvailableArray(root, "tv_category", "livetv_category", "live_tv_category", "channel_categories", "categories", "category", "data", "result");
        if (direct != null) {
            return direct;
        }

        JSONObject wrappedObject = firstAvailableObject(root, "VIDEO_STREAMING_APP", "data", "result", "payload", "response");
        if (wrappedObject != null) {
            JSONArray nested = firstAvailableArray(wrappedObject, "tv_category", "livetv_category", "live_tv_category", "channel_categories", "categories", "category");
            if (nested != null) {
                return nested;
            }
            if (looksLikeCategoryPayload(wrappedObject)) {
                // A wrapper object that is itself a category is wrapped into a one-element array
                // so the caller can loop over it uniformly.
                JSONArray single = new JSONArray();
                single.put(wrappedObject);
                return single;
            }
        }

        JSONArray wrappedArray = firstAvailableArray(root, "VIDEO_STREAMING_APP", "payload", "response");
        if (wrappedArray != null) {
            // A wrapper array is used as-is when its first element looks like a category.
            // Otherwise each element is searched for a nested category array, skipping status-only
            // envelopes.
            if (wrappedArray.length() > 0) {
                JSONObject first = wrappedArray.optJSONObject(0);
                if (first != null && looksLikeCategoryPayload(first)) {
                    return wrappedArray;
                }
                for (int i = 0; i < wrappedArray.length(); i++) {
                    JSONObject item = wrappedArray.optJSONObject(i);
                    if (item == null || isStatusEnvelope(item)) {
                        continue;
                    }
                    JSONArray nested = firstAvailableArray(item, "tv_category", "livetv_category", "live_tv_category", "channel_categories", "categories", "category");
                    if (nested != null) {
                        return nested;
                    }
                }
            }
        }
        return new JSONArray();
    }

    /**
     * Looks for channels directly on the root, then for a wrapper array whose first element has
     * tv_id, then for a wrapper object holding a channel array. Otherwise it returns an empty
     * array.
     */
    private JSONArray resolveChannelArray(JSONObject root) {
        JSONArray direct = firstAvailableArray(root, "livetv", "live_tv", "tv", "channels", "channel_list", "data");
        if (direct != null) {
            return direct;
        }

        JSONArray streamingAppArray = root.optJSONArray("VIDEO_STREAMING_APP");
        if (streamingAppArray != null && streamingAppArray.length() > 0) {
            JSONObject first = streamingAppArray.optJSONObject(0);
            if (first != null && first.has("tv_id")) {
                return streamingAppArray;
            }
        }

        JSONObject wrapped = root.optJSONObject("VIDEO_STREAMING_APP");
        if (wrapped != null) {
            JSONArray nested = firstAvailableArray(wrapped, "livetv", "live_tv", "tv", "channels", "channel_list", "data");
            if (nested != null) {
                return nested;
            }
        }

        return new JSONArray();
    }

    /**
     * Empty arrays count as absent, so a key holding [] falls through to the next key. Returns
     * null, not an empty array, when every key misses.
     */
    private JSONArray firstAvailableArray(JSONObject object, String... keys) {
        for (String key : keys) {
            JSONArray value = object.optJSONArray(key);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    /**
     * Unlike firstAvailableArray, an empty object counts as a match.
     */
    private JSONObject firstAvailableObject(JSONObject object, String... keys) {
        for (String key : keys) {
            JSONObject value = object.optJSONObject(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Precedence is "enabled", then "is_active", then "status". optBoolean accepts true/false
     * booleans or strings and defaults to enabled for anything else. A status of "0", "false" or
     * "inactive" disables, while "1", "active" or a missing status enables.
     */
    private boolean parseEnabledValue(JSONObject object) {
        if (object.has("enabled")) {
            return object.optBoolean("enabled", true);
        }
        if (object.has("is_active")) {
            return object.optBoolean("is_active", true);
        }

        String statusValue = firstAvailableValue(object, "status");
        if (TextUtils.isEmpty(statusValue)) {
            return true;
        }
        return !("0".equals(statusValue) || "false".equalsIgnoreCase(statusValue) || "inactive".equalsIgnoreCase(statusValue));
    }

    /**
     * Accepts zero and positive integers after trimming. For example, " 7 " gives 7, while "-3",
     * "abc" or empty give Integer.MAX_VALUE, which sorts to the end.
     */
    private int parsePositiveInt(String value) {
        if (TextUtils.isEmpty(value)) {
            return Integer.MAX_VALUE;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            return parsed >= 0 ? parsed : Integer.MAX_VALUE;
        } catch (Exception ignored) {
            return Integer.MAX_VALUE;
        }
    }

    // Values up to ten digits are taken as epoch seconds, larger ones as milliseconds
    private long parseTimeToMillis(String rawValue) {
        // Empty or non-numeric input, such as a formatted time string, gives 0, which callers
        // treat as unknown.
        if (TextUtils.isEmpty(rawValue)) {
            return 0L;
        }
        try {
            long numeric = Long.parseLong(rawValue.trim());
            return numeric > 9999999999L ? numeric : numeric * 1000L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Numbers are read as text too. A JSON null comes back from optString as the text "null", so
     * that text counts as absent along with blanks.
     */
    private String firstAvailableValue(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * The tapped channel becomes active and the card and backdrop update immediately. A channel
     * without any stream first loads its details, which then start playback. A different channel
     * stops the old player before the replacement fragment is committed.
     */
    private void playChannelInline(LiveChannelItem item) {
        if (TextUtils.isEmpty(item.getChannelId())) {
            return;
        }

        String previousChannelId = activeChannelId;
        activeChannelId = item.getChannelId();
        channelAdapter.setActiveChannelId(activeChannelId);
        updateNowPlayingCard(item);
        updateInlineBackdrop(item);

        // Items from the list response may lack stream URLs. The details request runs with
        // playAfterLoad=true and the current serial, so a category switch meanwhile cancels the
        // playback.
        if (!item.hasPrimaryStream() && !item.hasStreamVariants()) {
            fetchChannelDetails(item, true, channelRequestSerial);
            return;
        }

        // Re-tapping the active channel skips the explicit stop. renderInlinePlayer still replaces
        // the fragment.
        if (hasInlinePlayerAttached() && !TextUtils.equals(previousChannelId, activeChannelId)) {
            stopInlinePlayerPlaybackOnly();
        }

        renderInlinePlayer(item);
    }

    /**
     * Requests one channel's details by tv_id. On success it enriches the list entry, may force an
     * EPG fetch, and optionally starts playback. Every failure path routes through
     * onDetailsFetchFailed so the spinner is hidden.
     */
    private void fetchChannelDetails(LiveChannelItem targetItem, boolean playAfterLoad, int requestId) {
        if (!isAdded()) {
            return;
        }

        // Marked before the request, so requestMissingEpgData will not queue the same details
        // again while this one is in flight or after it fails.
        targetItem.setDetailsFetchAttempted(true);
        if (progressInlinePlayer != null && playAfterLoad) {
            progressInlinePlayer.setVisibility(View.VISIBLE);
        }

        AsyncHttpClient asyncHttpClient = HttpClientProvider.newClient();

        RequestParams requestParams = new RequestParams();
        JsonObject mainObject = (JsonObject) new Gson().toJsonTree(new API());
        MyApplication myApplication = MyApplication.getInstance();
        mainObject.addProperty("tv_id", targetItem.getChannelId());
        mainObject.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getSavedUserId() : "");
        requestParams.put("data", API.toBase64(mainObject.toString()));

        asyncHttpClient.post(Constant.TV_DETAILS_URL, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (!isAdded() || requestId != channelRequestSerial || response == null) {
                    // A tap that waited for these details still ends its spinner
                    if (playAfterLoad) {
                        onDetailsFetchFailed(true);
                    }
                    return;
                }

                try {
                    JSONObject rootObject = new JSONObject(new String(response));
                    JSONObject details = resolveDetailsPayload(rootObject);
                    // A payload carrying a "status" key is treated as an error response, even if
                    // other fields are present.
                    if (details == null || details.has("status")) {
                        onDetailsFetchFailed(playAfterLoad);
                        return;
                    }

                    int index = findChannelIndex(targetItem.getChannelId());
                    if (index < 0 || index >= channelItems.size()) {
                        onDetailsFetchFailed(playAfterLoad);
                        return;
                    }

                    LiveChannelItem loadedItem = channelItems.get(index);
                    // Enrichment targets the current list object for this id, not the captured
                    // targetItem, because the list may have been rebuilt in the meantime.
                    enrichChannelFromJson(loadedItem, details, System.currentTimeMillis());
                    loadedItem.updateRuntimeState(System.currentTimeMillis());
                    channelAdapter.notifyItemChanged(index);
                    if (TextUtils.equals(activeChannelId, loadedItem.getChannelId())) {
                        updateNowPlayingCard(loadedItem);
                        updateInlineBackdrop(loadedItem);
                    }
                    // Details can bring an EPG source that was not known before. The attempted
                    // flag is reset and a forced fetch starts, so the earlier attempt does not
                    // block it.
                    if (!loadedItem.hasScheduleWindow() && loadedItem.hasEpgSource()) {
                        loadedItem.setEpgFetchAttempted(false);
                        requestEpgFromSource(loadedItem, requestId, true);
                    }

                    if (playAfterLoad) {
                        // Playback still needs a primary stream or a variant after enrichment.
                        // Otherwise the user gets the stream-not-found toast.
                        if (loadedItem.hasPrimaryStream() || loadedItem.hasStreamVariants()) {
                            renderInlinePlayer(loadedItem);
                        } else {
                            onDetailsFetchFailed(true);
                        }
                    }
                } catch (Exception ignored) {
                    onDetailsFetchFailed(playAfterLoad);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // The network failure path has no isAdded check here, because onDetailsFetchFailed
                // performs it.
                onDetailsFetchFailed(playAfterLoad);
            }
        });
    }

    /**
     * Hides the inline spinner, restores the overlay only if no player is attached, and toasts
     * only when the user was waiting to play.
     */
    private void onDetailsFetchFailed(boolean playAfterLoad) {
        if (!isAdded()) {
            return;
        }
        if (progressInlinePlayer != null) {
            progressInlinePlayer.setVisibility(View.GONE);
        }
        setNowPlayingOverlayVisible(!hasInlinePlayerAttached());
        if (playAfterLoad) {
            Toast.makeText(requireContext(), getString(R.string.stream_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the player input from the item's three URLs and variants and swaps it into the
     * container under the "live_inline_player" tag. For example, channel "42" gets playback key
     * "live_42". The tag is what clear, stop and hasInlinePlayerAttached look up.
     */
    private void renderInlinePlayer(LiveChannelItem item) {
        if (!isAdded() || inlinePlayerContainer == null || item == null) {
            return;
        }

        if (progressInlinePlayer != null) {
            progressInlinePlayer.setVisibility(View.GONE);
        }
        if (tvInlinePlayerHint != null) {
            tvInlinePlayerHint.setVisibility(View.GONE);
        }
        // The overlay is hidden and the chrome switched to the player-visible paddings before the
        // commit, so the layout does not flash the card state.
        setNowPlayingOverlayVisible(false);
        applyInlinePlayerChrome(true);

        ItemPlayer itemPlayer = new ItemPlayer();
        itemPlayer.setDefaultUrl(item.getStreamUrl());
        itemPlayer.setBackupUrl2(item.getStreamUrl2());
        itemPlayer.setBackupUrl3(item.getStreamUrl3());
        itemPlayer.setPlaybackKey("live_" + item.getChannelId());
        itemPlayer.setLive(true);
        itemPlayer.copyStreamVariantDataFrom(item);

        TVExoPlayerFragment fragment = TVExoPlayerFragment.newInstance(itemPlayer);
        // Non-positive ratios are ignored. A valid ratio is stored and the section height
        // recomputed after the current frame, unless fullscreen is active.
        fragment.setOnVideoAspectRatioChangedListener(aspectRatio -> {
            if (!isAdded() || playerSection == null || aspectRatio <= 0f) {
                return;
            }
            currentInlineAspectRatio = aspectRatio;
            playerSection.post(this::updateInlinePlayerSectionHeight);
        });
        // commitAllowingStateLoss lets playback start from network callbacks that may arrive after
        // state has been saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.inlinePlayerContainer, fragment, "live_inline_player")
                .commitAllowingStateLoss();
    }

    private void clearInlinePlayer() {
        // Playback is stopped before removal. Then the chrome and overlay go back to the no-player
        // state.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("live_inline_player");
        if (fragment instanceof TVExoPlayerFragment) {
            ((TVExoPlayerFragment) fragment).stopPlayback();
        }
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        applyInlinePlayerChrome(false);
        setNowPlayingOverlayVisible(true);
    }

    /**
     * Stops the current stream but leaves the fragment attached, so the overlay stays hidden until
     * renderInlinePlayer replaces it.
     */
    private void stopInlinePlayerPlaybackOnly() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("live_inline_player");
        if (fragment instanceof TVExoPlayerFragment) {
            ((TVExoPlayerFragment) fragment).stopPlayback();
        }
    }

    /**
     * An empty id never matches, so the featured category with its empty id is never found by id.
     * Callers then fall back to index 0, which is where the featured category sits.
     */
    private int findCategoryIndex(String categoryId) {
        if (TextUtils.isEmpty(categoryId)) {
            return -1;
        }
        for (int i = 0; i < categoryItems.size(); i++) {
            if (categoryId.equals(categoryItems.get(i).getCategoryId())) {
                return i;
            }
        }
        return -1;
    }

    private int findChannelIndex(String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            return -1;
        }
        for (int i = 0; i < channelItems.size(); i++) {
            if (channelId.equals(channelItems.get(i).getChannelId())) {
                return i;
            }
        }
        return -1;
    }

    private boolean containsChannel(String channelId) {
        return findChannelIndex(channelId) >= 0;
    }

    /**
     * Falls back to the first channel when the active id is missing, and returns null only when
     * the list is empty.
     */
    private LiveChannelItem findActiveChannelItem() {
        int index = findChannelIndex(activeChannelId);
        if (index >= 0 && index < channelItems.size()) {
            return channelItems.get(index);
        }
        if (!channelItems.isEmpty()) {
            return channelItems.get(0);
        }
        return null;
    }

    /**
     * Needs all six text and progress views. With a null item it shows fallback texts, zero
     * progress and the placeholder backdrop.
     */
    private void updateNowPlayingCard(LiveChannelItem item) {
        if (!isAdded()
                || tvNowPlayingCategory == null
                || tvNowPlayingChannel == null
                || tvNowPlayingProgram == null
                || tvNowPlayingSchedule == null
                || tvNowPlayingLive == null
                || progressNowPlaying == null) {
            return;
        }

        // The live badge is shown only while the overlay info block is visible, or when the layout
        // has no such block.
        boolean showNowPlayingLabel = lytNowPlayingOverlayInfo == null || lytNowPlayingOverlayInfo.getVisibility() == View.VISIBLE;

        if (item == null) {
            tvNowPlayingCategory.setText(getString(R.string.live_category_featured));
            tvNowPlayingChannel.setText(getString(R.string.live_channels_program_fallback));
            tvNowPlayingProgram.setText(getString(R.string.live_channels_program_fallback));
            tvNowPlayingSchedule.setText(getString(R.string.live_channels_window_unknown));
            tvNowPlayingLive.setVisibility(View.GONE);
            progressNowPlaying.setProgress(0);
            if (ivNowPlayingBackdrop != null) {
                ivNowPlayingBackdrop.setImageResource(R.drawable.place_holder_show);
            }
            return;
        }

        tvNowPlayingCategory.setText(resolveNowPlayingCategory(item));
        tvNowPlayingChannel.setText(!TextUtils.isEmpty(item.getChannelName()) ? item.getChannelName() : getString(R.string.live_channels_program_fallback));
        tvNowPlayingProgram.setText(!TextUtils.isEmpty(item.getCurrentProgramTitle()) ? item.getCurrentProgramTitle() : getString(R.string.live_channels_program_fallback));
        // Schedule text and progress come from the item only when it has a schedule window.
        // Otherwise they show the unknown-window text and 0 percent.
        tvNowPlayingSchedule.setText(item.hasScheduleWindow() ? item.getScheduleWindowText() : getString(R.string.live_channels_window_unknown));
        tvNowPlayingLive.setVisibility(showNowPlayingLabel && item.isLiveNow() ? View.VISIBLE : View.GONE);
        progressNowPlaying.setProgress(item.hasScheduleWindow() ? item.getProgressPercent() : 0);
        if (ivNowPlayingBackdrop != null) {
            ImageLoader.loadBanner(ivNowPlayingBackdrop, item.getLogoUrl(), R.drawable.place_holder_show);
        }
    }

    private boolean hasInlinePlayerAttached() {
        return getChildFragmentManager().findFragmentByTag("live_inline_player") != null;
    }

    /**
     * Scrim, info block and label follow the flag. The live badge also requires a live active
     * channel.
     */
    private void setNowPlayingOverlayVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (viewNowPlayingScrim != null) {
            viewNowPlayingScrim.setVisibility(visibility);
        }
        if (lytNowPlayingOverlayInfo != null) {
            lytNowPlayingOverlayInfo.setVisibility(visibility);
        }
        if (tvNowPlayingLabel != null) {
            tvNowPlayingLabel.setVisibility(visibility);
        }
        if (tvNowPlayingLive != null) {
            tvNowPlayingLive.setVisibility(!visible || findActiveChannelItem() == null || !findActiveChannelItem().isLiveNow()
                    ? View.GONE
                    : View.VISIBLE);
        }
    }

    private String resolveNowPlayingCategory(LiveChannelItem item) {
        if (!TextUtils.isEmpty(item.getCategoryName())) {
            return item.getCategoryName();
        }
        return getString(R.string.live_category_featured);
    }

    /**
     * Empty logo URLs go straight to the placeholder without calling the image loader.
     */
    private void updateInlineBackdrop(LiveChannelItem item) {
        if (ivInlineBackdrop == null) {
            return;
        }
        if (item != null && !TextUtils.isEmpty(item.getLogoUrl())) {
            ImageLoader.loadBanner(ivInlineBackdrop, item.getLogoUrl(), R.drawable.place_holder_show);
            return;
        }
        ivInlineBackdrop.setImageResource(R.drawable.place_holder_show);
    }

    /**
     * Picks the details object by checking wrapper objects first, then the first non-envelope
     * element of wrapper arrays, and finally the root itself if it carries channel fields. Returns
     * null when nothing fits.
     */
    private JSONObject resolveDetailsPayload(JSONObject root) {
        JSONObject direct = firstAvailableObject(root, "VIDEO_STREAMING_APP", "data", "result", "channel", "live_tv", "livetv");
        if (direct != null && !isStatusEnvelope(direct)) {
            return direct;
        }

        JSONArray arr = firstAvailableArray(root, "VIDEO_STREAMING_APP", "data", "result", "channels", "channel", "live_tv", "livetv");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item != null && !isStatusEnvelope(item)) {
                    return item;
                }
            }
        }

        if (looksLikeChannelPayload(root)) {
            return root;
        }

        return null;
    }

    /**
     * An object counts as a channel if any id, stream or EPG key has a non-empty value.
     */
    private boolean looksLikeChannelPayload(JSONObject object) {
        return !TextUtils.isEmpty(firstAvailableValue(object,
                "tv_id",
                "tv_url",
                "stream_url",
                "video_url",
                "epg_source_url",
                "epg_url"));
    }

    /**
     * Because "title" and "name" are among the keys, any titled object counts as category-like.
     * That also keeps titled channel objects from being classed as status envelopes.
     */
    private boolean looksLikeCategoryPayload(JSONObject object) {
        return !TextUtils.isEmpty(firstAvailableValue(object,
                "category_name",
                "cat_name",
                "cat_title",
                "category_title",
                "channel_category",
                "title",
                "name"))
                || !TextUtils.isEmpty(firstAvailableValue(object,
                "category_id",
                "cat_id",
                "tv_category_id",
                "livetv_category_id",
                "channel_category_id"));
    }

    // True for objects that only carry a status and no category, channel or nested payload
    private boolean isStatusEnvelope(JSONObject object) {
        // For example, an object with only status and a message is an envelope, while one with
        // status plus a non-empty "data" array is not.
        if (!object.has("status")) {
            return false;
        }
        if (looksLikeCategoryPayload(object) || looksLikeChannelPayload(object)) {
            return false;
        }

        return firstAvailableArray(object,
                "VIDEO_STREAMING_APP",
                "data",
                "result",
                "tv_category",
                "livetv_category",
                "live_tv_category",
                "categories",
                "category",
                "channels",
                "channel_list",
                "live_tv",
                "livetv") == null
                && firstAvailableObject(object,
                "VIDEO_STREAMING_APP",
                "data",
                "result",
                "channel",
                "live_tv",
                "livetv") == null;
    }

    /**
     * Chooses between two loading looks. With no data yet, the list is invisible and the skeleton
     * pulses. When data exists, the small spinner shows and the list stays visible. The skeleton
     * depends only on channelItems, so with categories but no channels both the spinner and the
     * skeleton appear.
     */
    private void showLoading(boolean isBusy) {
        boolean hasData = !channelItems.isEmpty() || !categoryItems.isEmpty();

        if (progressBar != null) {
            progressBar.setVisibility(isBusy && hasData ? View.VISIBLE : View.GONE);
        }

        if (liveMainContainer != null) {
            // The main container is always shown, whatever the busy state.
            liveMainContainer.setVisibility(View.VISIBLE);
        }

        if (rvLiveChannels != null) {
            rvLiveChannels.setVisibility(isBusy && !hasData ? View.INVISIBLE : View.VISIBLE);
        }

        if (lytLoadingSkeleton != null) {
            boolean showSkeleton = isBusy && channelItems.isEmpty();
            lytLoadingSkeleton.setVisibility(showSkeleton ? View.VISIBLE : View.GONE);
            if (showSkeleton) {
                startSkeletonPulse();
            } else {
                stopSkeletonPulse();
            }
        }

        // Starting a load hides not-found. Ending one leaves it to the caller, which decides with
        // showNotFound.
        if (isBusy && lytNotFound != null) {
            lytNotFound.setVisibility(View.GONE);
        }
    }

    /**
     * The message is chosen by connectivity at call time: connected means an empty-result message,
     * offline means an error message. The retry button follows the layout's visibility.
     */
    private void showNotFound(boolean isShow) {
        if (lytNotFound != null) {
            lytNotFound.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
        if (tvNotFoundMessage != null) {
            Context context = getContext();
            boolean connected = context != null && NetworkUtils.isConnected(context);
            tvNotFoundMessage.setText(connected ? R.string.live_channels_empty_message : R.string.live_channels_error_message);
        }
        if (btnRetryLoadChannels != null) {
            btnRetryLoadChannels.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
        // Showing not-found also removes the spinner, the skeleton and the list, so none of them
        // stays behind the message.
        if (isShow) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (lytLoadingSkeleton != null) {
                lytLoadingSkeleton.setVisibility(View.GONE);
            }
            stopSkeletonPulse();
            if (rvLiveChannels != null) {
                rvLiveChannels.setVisibility(View.GONE);
            }
            return;
        }

        if (rvLiveChannels != null) {
            rvLiveChannels.setVisibility(View.VISIBLE);
        }
    }

    // Fades the skeleton up and down for as long as it stays visible
    private void startSkeletonPulse() {
        // Each cycle fades from 0.52 up to 1 in 520 ms and back down in 520 ms, then calls itself
        // again. Cancelling the animation in stopSkeletonPulse skips the end actions, which ends
        // the chain.
        if (lytLoadingSkeleton == null || lytLoadingSkeleton.getVisibility() != View.VISIBLE) {
            return;
        }
        lytLoadingSkeleton.animate().cancel();
        lytLoadingSkeleton.setAlpha(0.52f);
        lytLoadingSkeleton.animate()
                .alpha(1f)
                .setDuration(520L)
                .withEndAction(() -> {
                    if (lytLoadingSkeleton != null && lytLoadingSkeleton.getVisibility() == View.VISIBLE) {
                        lytLoadingSkeleton.animate()
                                .alpha(0.52f)
                                .setDuration(520L)
                                .withEndAction(this::startSkeletonPulse)
                                .start();
                    }
                })
                .start();
    }

    /**
     * Resets alpha to 1 so the skeleton is not left half-faded if it is shown again.
     */
    private void stopSkeletonPulse() {
        if (lytLoadingSkeleton == null) {
            return;
        }
        lytLoadingSkeleton.animate().cancel();
        lytLoadingSkeleton.setAlpha(1f);
    }

    /**
     * Removing first guarantees at most one pending tick. Nothing is scheduled for an empty
     * channel list.
     */
    private void startEpgRefreshLoop() {
        stopEpgRefreshLoop();
        if (!channelItems.isEmpty()) {
            epgRefreshHandler.postDelayed(epgRefreshRunnable, EPG_REFRESH_INTERVAL_MS);
        }
    }

    private void stopEpgRefreshLoop() {
        epgRefreshHandler.removeCallbacks(epgRefreshRunnable);
    }

    /**
     * Read by applyInlinePlayerChrome, updateInlinePlayerSectionHeight and updateNavigationChrome
     * to switch to the fullscreen sizing.
     */
    private boolean isInlineFullscreen = false;
    /**
     * Updated from the player's aspect callback. Values at or below 1 are ignored by
     * resolveInlinePlayerHeight, which then uses 16:9.
     */
    private float currentInlineAspectRatio = 16f / 9f;

    /**
     * Receives fullscreen toggles through GlobalBus while the fragment is registered. Repeated
     * events in the same direction are absorbed by the guards in the enter and exit methods.
     */
    @Subscribe
    public void onFullScreenChanged(Events.FullScreen event) {
        if (event == null || !isAdded()) {
            return;
        }

        if (event.isFullScreen()) {
            enterInlineFullscreen();
        } else {
            exitInlineFullscreen();
        }
    }

    /**
     * The flag is set first because applyInlinePlayerChrome reads it to drop all padding and
     * corner radius. The scroll position is saved before the channel panel is hidden, while rows
     * are still laid out.
     */
    private void enterInlineFullscreen() {
        if (isInlineFullscreen) {
            return;
        }
        isInlineFullscreen = true;

        applyInlinePlayerChrome(hasInlinePlayerAttached());
        saveChannelScrollPosition();

        if (channelPanel != null) {
            channelPanel.setVisibility(View.GONE);
        }

        setPlayerSectionFullscreen(true);
        applyActivityFullscreenFlags(true);
        // Sensor landscape lets the device rotate between both landscape orientations while
        // fullscreen lasts.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).hideBottomNavigation();
        }
    }

    /**
     * Reverses enterInlineFullscreen: the panel returns with its original top padding, the section
     * goes back to a fixed height, window flags are cleared, and portrait is forced.
     */
    private void exitInlineFullscreen() {
        if (!isInlineFullscreen) {
            return;
        }
        isInlineFullscreen = false;

        applyInlinePlayerChrome(hasInlinePlayerAttached());

        if (channelPanel != null) {
            channelPanel.setVisibility(View.VISIBLE);
            channelPanel.setPadding(
                    channelPanel.getPaddingLeft(),
                    channelPanelBaseTopPaddingPx,
                    channelPanel.getPaddingRight(),
                    channelPanel.getPaddingBottom()
            );
        }

        setPlayerSectionFullscreen(false);
        applyActivityFullscreenFlags(false);
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The scroll is restored through a post so it runs after the panel has been laid out
        // again.
        restoreChannelScrollPosition();

        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).showBottomNavigation();
            updateNavigationChrome(rvLiveChannels != null ? rvLiveChannels.computeVerticalScrollOffset() : 0);
        }
    }

    /**
     * In fullscreen a zero height with weight 1 makes the section take all the LinearLayout space
     * the hidden panel left. Leaving fullscreen puts back a computed fixed height with no weight.
     * Other parent layout types are left unchanged.
     */
    private void setPlayerSectionFullscreen(boolean fullscreen) {
        if (playerSection == null) {
            return;
        }

        ViewGroup.LayoutParams lp = playerSection.getLayoutParams();
        if (!(lp instanceof LinearLayout.LayoutParams)) {
            return;
        }
        LinearLayout.LayoutParams linearLp = (LinearLayout.LayoutParams) lp;

        if (fullscreen) {
            linearLp.height = 0;
            linearLp.weight = 1f;
        } else {
            linearLp.height = resolveInlinePlayerHeight();
            linearLp.weight = 0f;
        }
        playerSection.setLayoutParams(linearLp);
    }

    /**
     * Skipped in fullscreen so an aspect-ratio callback cannot shrink the weighted full-height
     * section. Layout params are only reset when the height actually changes.
     */
    private void updateInlinePlayerSectionHeight() {
        if (isInlineFullscreen || playerSection == null) {
            return;
        }

        ViewGroup.LayoutParams lp = playerSection.getLayoutParams();
        if (lp == null) {
            return;
        }

        int targetHeight = resolveInlinePlayerHeight();
        if (lp.height != targetHeight) {
            lp.height = targetHeight;
            playerSection.setLayoutParams(lp);
        }
    }

    /**
     * Paddings depend on both fullscreen and player presence. For example, at density 3 with a 72
     * px status-bar inset and a visible inline player: 18 px sides, 12+72 = 84 px top, 12 px
     * bottom. Fullscreen gives 0 on all sides.
     */
    private void applyInlinePlayerChrome(boolean playerVisible) {
        if (playerSection != null) {
            int horizontalPadding = isInlineFullscreen
                    ? 0
                    : (playerVisible ? dp(6) : dp(14));
            int topPadding = playerVisible ? dp(4) : dp(8);
            if (!isInlineFullscreen) {
                topPadding += Math.max(0, statusBarInsetTopPx);
            } else {
                topPadding = 0;
            }
            int bottomPadding = isInlineFullscreen ? 0 : (playerVisible ? dp(4) : dp(6));
            playerSection.setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        }

        if (cardNowPlaying != null) {
            // The card loses its rounded corners and border in fullscreen. Inline, it rounds 16 dp
            // with a player and 20 dp without.
            cardNowPlaying.setRadius(isInlineFullscreen ? 0f : dp(playerVisible ? 16 : 20));
            cardNowPlaying.setStrokeWidth(isInlineFullscreen ? 0 : dp(1));
            cardNowPlaying.setStrokeColor(ContextCompat.getColor(requireContext(),
                    playerVisible ? R.color.live_player_card_border_active : R.color.live_player_card_border));
            cardNowPlaying.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.live_player_card_bg));
        }
    }

    // Height follows the video aspect ratio, clamped to a share of the screen height
    private int resolveInlinePlayerHeight() {
        // Uses the measured width minus horizontal padding, falling back to the screen width
        // before layout. For example, 1080 px minus 36 px padding gives 1044. At 16:9 that is 587.
        // On a 2400 px screen at density 3 the clamp is 564 to 1344, so the result is 587.
        int playerWidth = playerSection != null ? playerSection.getWidth() : 0;
        if (playerWidth <= 0) {
            playerWidth = getResources().getDisplayMetrics().widthPixels;
        }
        int usableWidth = Math.max(1, playerWidth - (playerSection != null
                ? (playerSection.getPaddingLeft() + playerSection.getPaddingRight())
                : 0));
        float aspectRatio = currentInlineAspectRatio > 1f
                ? currentInlineAspectRatio
                : (16f / 9f);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Screens shorter than 700 dp get a lower minimum (158 dp instead of 188 dp) and a lower
        // maximum (47% instead of 56% of the height).
        int minHeight = dp(screenHeight < dp(700) ? 158 : 188);
        int maxHeight = Math.round(screenHeight * (screenHeight < dp(700) ? 0.47f : 0.56f));
        // If the minimum ever exceeds the maximum, the minimum wins, so the clamp range is never
        // inverted.
        maxHeight = Math.max(minHeight, maxHeight);
        int heightFromRatio = Math.round(usableWidth / aspectRatio);
        defaultPlayerHeightPx = Math.max(minHeight, Math.min(maxHeight, heightFromRatio));
        return defaultPlayerHeightPx;
    }

    /**
     * Fullscreen adds the window flag and sticky immersive flags that hide both system bars.
     * Exiting clears the flag and keeps only LAYOUT_STABLE.
     */
    private void applyActivityFullscreenFlags(boolean fullscreen) {
        if (!isAdded()) {
            return;
        }

        if (fullscreen) {
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        } else {
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * The offset is measured from the list's top padding, so scrollToPositionWithOffset can put
     * the row back at the same pixel position.
     */
    private void saveChannelScrollPosition() {
        if (rvLiveChannels == null) {
            return;
        }
        RecyclerView.LayoutManager lm = rvLiveChannels.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager llm = (LinearLayoutManager) lm;
        int pos = llm.findFirstVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }
        View view = llm.findViewByPosition(pos);
        savedFirstVisiblePosition = pos;
        savedFirstVisibleTopOffset = view == null ? 0 : (view.getTop() - rvLiveChannels.getPaddingTop());
    }

    private void restoreChannelScrollPosition() {
        if (rvLiveChannels == null || savedFirstVisiblePosition == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerView.LayoutManager lm = rvLiveChannels.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager llm = (LinearLayoutManager) lm;
        int position = savedFirstVisiblePosition;
        int topOffset = savedFirstVisibleTopOffset;
        rvLiveChannels.post(() -> llm.scrollToPositionWithOffset(position, topOffset));
    }

    /**
     * Maps scroll offset to a 0 to 1 fade value for the bottom navigation. For example, 408 px of
     * scroll with an 816 px range gives 0.5, and any offset past the range gives 1. Fullscreen
     * always reports 1.
     */
    private void updateNavigationChrome(int verticalScrollOffset) {
        if (!isAdded() || !(requireActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity mainActivity = (MainActivity) requireActivity();
        if (isInlineFullscreen) {
            mainActivity.setBottomNavigationScrollProgress(1f);
            return;
        }

        float progress = Math.max(0f, Math.min(1f, verticalScrollOffset / (float) Math.max(1, heroFadeRangePx)));
        mainActivity.setBottomNavigationScrollProgress(progress);
    }

    /**
     * Tracks the status-bar and cutout top inset for the player padding, and pads the channel
     * panel's bottom for the navigation bar. The insets are returned unconsumed, so child views
     * still receive them.
     */
    private void applySystemInsets(View rootView) {
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets statusBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
            Insets navigationBarsInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            // The chrome is reapplied only when the top inset actually changes, which avoids
            // resetting paddings on every insets pass.
            if (statusBarInsetTopPx != statusBarsInsets.top) {
                statusBarInsetTopPx = statusBarsInsets.top;
                applyInlinePlayerChrome(hasInlinePlayerAttached());
            }

            if (channelPanel != null) {
                // The bottom padding is the base padding plus the navigation-bar inset plus 66 dp.
                // For example, 30 + 63 + 198 = 291 px at density 3. Starting from the base each
                // time keeps repeated insets passes from stacking.
                int bottomClearance = dp(66);
                channelPanel.setPadding(
                        channelPanel.getPaddingLeft(),
                        channelPanel.getPaddingTop(),
                        channelPanel.getPaddingRight(),
                        channelPanelBaseBottomPaddingPx + navigationBarsInsets.bottom + bottomClearance
                );
            }

            return insets;
        });
        // Requests an insets pass so the listener runs once even if no other insets change
        // happens.
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * When categories are missing or only the featured fallback, it builds pills from the
     * channels' own category names, with featured first and the inferred ones ordered 1, 2, 3. The
     * merged list has at least two entries, so later binds leave it alone until loadCategories
     * replaces it.
     */
    private void ensureVisibleCategoryPills(ArrayList<LiveChannelItem> channels) {
        if (rvCategoryPills == null || categoryAdapter == null) {
            return;
        }

        rvCategoryPills.setVisibility(View.VISIBLE);
        if (!shouldInferCategoriesFromChannels()) {
            return;
        }

        ArrayList<LiveCategoryItem> inferredCategories = inferCategoriesFromChannels(channels);
        if (inferredCategories.isEmpty()) {
            return;
        }

        ArrayList<LiveCategoryItem> mergedCategories = new ArrayList<>();
        mergedCategories.addAll(defaultCategoryList());
        int order = 1;
        for (LiveCategoryItem inferredCategory : inferredCategories) {
            inferredCategory.setOrder(order++);
            mergedCategories.add(inferredCategory);
        }

        categoryItems.clear();
        categoryItems.addAll(mergedCategories);
        categoryAdapter.setItems(categoryItems);

        int selectedIndex = findCategoryIndex(selectedCategoryId);
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        // Only the highlighted pill is updated. No channel reload is triggered, because these
        // channels are already the ones being bound.
        categoryAdapter.setSelectedIndex(selectedIndex);
    }

    // Categories are only inferred when the server delivered none or just the featured fallback
    private boolean shouldInferCategoriesFromChannels() {
        if (categoryItems.isEmpty()) {
            return true;
        }
        if (categoryItems.size() > 1) {
            return false;
        }

        LiveCategoryItem singleCategory = categoryItems.get(0);
        // A null single entry is treated like having no real categories.
        if (singleCategory == null) {
            return true;
        }

        String featuredLabel = getString(R.string.live_category_featured);
        return TextUtils.isEmpty(singleCategory.getCategoryId())
                || TextUtils.equals(featuredLabel, singleCategory.getCategoryName());
    }

    /**
     * Keeps the first channel seen for each category key, in channel order. A missing category id
     * falls back to the lowercased trimmed name. For example, "News" and "news" without ids
     * collapse into one pill labelled "News".
     */
    private ArrayList<LiveCategoryItem> inferCategoriesFromChannels(ArrayList<LiveChannelItem> channels) {
        LinkedHashMap<String, LiveCategoryItem> categoryMap = new LinkedHashMap<>();

        for (LiveChannelItem channelItem : channels) {
            if (channelItem == null || TextUtils.isEmpty(channelItem.getCategoryName())) {
                continue;
            }

            String normalizedName = channelItem.getCategoryName().trim();
            if (normalizedName.isEmpty()) {
                continue;
            }

            String categoryId = channelItem.getCategoryId();
            if (TextUtils.isEmpty(categoryId)) {
                categoryId = normalizedName.toLowerCase(Locale.US);
            }

            if (categoryMap.containsKey(categoryId)) {
                continue;
            }

            LiveCategoryItem category = new LiveCategoryItem();
            category.setCategoryId(categoryId);
            category.setCategoryName(normalizedName);
            category.setEnabled(true);
            categoryMap.put(categoryId, category);
        }

        return new ArrayList<>(categoryMap.values());
    }

    /**
     * Rounds to the nearest pixel. For example, dp(10) at density 2.75 is 27.5, which rounds to
     * 28.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
