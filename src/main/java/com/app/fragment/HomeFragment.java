/*
 * Builds the home screen: a full-height hero slider, horizontal category pills, a genre shortcut
 * strip and a vertical list of content sections. The last stored home payload is rendered first,
 * then a POST to the home endpoint replaces it when a usable reply arrives; applyHomePayload
 * parses the reply into fresh lists and swaps them into sliderList, allHomeList and homeList only
 * after the whole parse succeeds. displayData rebuilds the adapters from those lists.
 * buildHomeSectionAnchors turns the parsed sections into extra category pills. Slides lacking a
 * description trigger per-type details requests that fill in the missing fields. Scrolling the
 * NestedScrollView fades the top bar and reports a 0–1 progress value to MainActivity for the
 * bottom navigation.
 */
package com.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.adapter.GenreShortcutAdapter;
import com.app.adapter.HomeAdapter;
import com.app.adapter.SliderAdapter;
import com.app.item.CatalogSubmenuItem;
import com.app.item.ItemHome;
import com.app.item.ItemHomeContent;
import com.app.item.ItemSlider;
import com.app.truefutv.GenreCatalogActivity;
import com.app.truefutv.MainActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.NotificationHistoryActivity;
import com.app.truefutv.R;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.EnchantedViewPager;
import com.app.util.HttpClientProvider;
import com.app.util.ImageLoader;
import com.app.util.NetworkUtils;
import com.app.util.TopNavigationComponent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted inside MainActivity's container. Most chrome calls check for that activity, but
 * changeFragment casts to it directly, so it must be the host whenever a section row can be
 * clicked.
 */
public class HomeFragment extends Fragment {

    private RecyclerView rvHome;
    private RecyclerView rvGenreShortcuts;
    /**
     * Sections currently bound to HomeAdapter. The row click listener indexes into this list, so
     * it must stay the list the adapter was built from.
     */
    private ArrayList<ItemHome> homeList;
    /**
     * Every section from the last parsed payload, sorted by display order. homeList is filled from
     * it, and section anchor pills are built from it.
     */
    private final ArrayList<ItemHome> allHomeList = new ArrayList<>();
    private LinearLayout llSliderIndicator;
    private LinearLayout lyt_not_found;
    private RelativeLayout lytSlider;
    private ArrayList<ItemSlider> sliderList;
    private NestedScrollView nestedScrollView;
    private EnchantedViewPager viewPager;
    private ProgressBar mProgressBar;
    private SliderAdapter sliderAdapter;
    private HomeAdapter homeAdapter;
    private GenreShortcutAdapter genreShortcutAdapter;
    private TextView tvHeroTitle;
    private TextView tvHeroRating;
    private TextView tvHeroYear;
    private TextView tvHeroMeta;
    private TextView tvHeroDescription;
    private TopNavigationComponent topNavigation;
    private LinearLayout llCategoryFilter;
    private HorizontalScrollView hsCategoryFilter;
    /**
     * The highlighted pill. It is kept across payload reloads when a rebuilt pill has the same
     * type and value; otherwise it falls back to the first pill.
     */
    private CatalogSubmenuItem activeCategoryFilter;
    /**
     * Home submenu entries from the app configuration that are not genre shortcuts.
     * categoryFilters is rebuilt from this base on every payload.
     */
    private final ArrayList<CatalogSubmenuItem> configuredCategoryFilters = new ArrayList<>();
    /**
     * Configured filters followed by one anchor pill per server section. Index i here must match
     * child i of llCategoryFilter, because refreshCategoryPillSelection pairs them by position.
     */
    private ArrayList<CatalogSubmenuItem> categoryFilters = new ArrayList<>();
    /**
     * The same list instance is handed to GenreShortcutAdapter. Clearing and refilling it, then
     * calling notifyDataSetChanged, updates the strip without building a new adapter.
     */
    private final ArrayList<CatalogSubmenuItem> genreShortcuts = new ArrayList<>();
    private boolean isTopNavHidden = false;
    /**
     * Scroll distance in pixels over which the top bar fully fades. It starts at 1 so the progress
     * division is defined before applyHeroSliderHeight sets the real value.
     */
    private int heroFadeRangePx = 1;
    private final ArrayList<View> indicatorViews = new ArrayList<>();
    /**
     * Keys of the form normalizedType_postId for details requests still in flight, so the same
     * slide is not requested twice at once.
     */
    private final HashSet<String> pendingSliderHydrationKeys = new HashSet<>();
    /**
     * Keys whose details request has already succeeded, so the slide is never requested again for
     * the current payload. Both key sets are cleared when a new payload is applied and when the
     * view is destroyed.
     */
    private final HashSet<String> loadedSliderHydrationKeys = new HashSet<>();
    private MyApplication myApplication;
    /**
     * Bound to the main looper so the auto-slide runnable always touches the ViewPager on the UI
     * thread.
     */
    private final Handler sliderHandler = new Handler(Looper.getMainLooper());
    /**
     * Advances the hero one page and re-posts itself every 6000 ms, so there is at most one
     * pending tick as long as every start goes through startAutoSlide.
     */
    private final Runnable sliderRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the chain when the fragment is detached or fewer than two slides remain.
            // startAutoSlide restarts it later.
            if (!isAdded() || sliderList == null || sliderList.size() < 2 || viewPager == null) {
                return;
            }
            // Wraps back to the start. With 4 slides, current item 3 gives (3 + 1) % 4 = 0.
            int nextIndex = (viewPager.getCurrentItem() + 1) % sliderList.size();
            viewPager.setCurrentItem(nextIndex, true);
            sliderHandler.postDelayed(this, 6000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching to the container, as the fragment framework
        // requires.
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        myApplication = MyApplication.getInstance();
        homeList = new ArrayList<>();
        sliderList = new ArrayList<>();
        mProgressBar = rootView.findViewById(R.id.progressBar1);
        lyt_not_found = rootView.findViewById(R.id.lyt_not_found);
        nestedScrollView = rootView.findViewById(R.id.nestedScrollView);
        viewPager = rootView.findViewById(R.id.viewPager);
        viewPager.removeScale();
        viewPager.removeAlpha();
        lytSlider = rootView.findViewById(R.id.lytSlider);
        rvHome = rootView.findViewById(R.id.rv_home);
        llSliderIndicator = rootView.findViewById(R.id.llSliderIndicator);
        tvHeroTitle = rootView.findViewById(R.id.tvHeroTitle);
        tvHeroRating = rootView.findViewById(R.id.tvHeroRating);
        tvHeroYear = rootView.findViewById(R.id.tvHeroYear);
        tvHeroMeta = rootView.findViewById(R.id.tvHeroMeta);
        tvHeroDescription = rootView.findViewById(R.id.tvHeroDescription);
        llCategoryFilter = rootView.findViewById(R.id.llCategoryFilter);
        hsCategoryFilter = rootView.findViewById(R.id.hsCategoryFilter);
        rvGenreShortcuts = rootView.findViewById(R.id.rvGenreShortcuts);
        topNavigation = new TopNavigationComponent(rootView.findViewById(R.id.topNavigationContainer));
        // Layout managers and insets are set before any data is bound. applyHeroSliderHeight runs
        // before setupScrollChrome, so heroFadeRangePx is already real when scroll events arrive.
        recyclerViewProperty(rvHome);
        setupGenreShortcutStrip();
        applyTopInset();
        applyBottomContentInset();
        applyHeroSliderHeight();
        setupTopNavigation();
        setupCategoryFilters();
        setupScrollChrome();

        // The cached payload is rendered first so the screen has content while the network request
        // runs, or without any network at all.
        String cachedHomePayload = myApplication.getHomePayload();
        if (!TextUtils.isEmpty(cachedHomePayload)) {
            applyHomePayload(cachedHomePayload);
        }

        // When offline, the toast appears only if the cache produced nothing to show. Otherwise
        // the cached content stands alone and no request is made.
        if (!NetworkUtils.isConnected(getActivity())) {
            if (sliderList.isEmpty() && homeList.isEmpty()) {
                Toast.makeText(getActivity(), getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Runs after the cache was applied, so onStart can keep the cached content visible
            // while loading.
            getHome();
        }

        return rootView;
    }

    /**
     * Re-applies the home chrome each time the fragment returns, because a fragment opened through
     * changeFragment switches MainActivity's chrome off.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (requireActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.setHomeChrome(true);
            mainActivity.showBottomNavigation();
            mainActivity.setCurrentTopTab(TopNavigationComponent.Tab.HOME);
        }
        // Snaps the top bar back to its resting state without animation. The next line then
        // re-applies the fade that matches the current scroll offset.
        showTopNavigation(false);
        updateNavigationChrome(nestedScrollView != null ? nestedScrollView.getScrollY() : 0);
        if (topNavigation != null) {
            topNavigation.setActiveTab(TopNavigationComponent.Tab.HOME, false);
        }
        // Rebinds the visible slide because details requests may have filled in its text while the
        // fragment was paused.
        if (!sliderList.isEmpty() && viewPager != null) {
            bindHeroContent(viewPager.getCurrentItem());
        }
        startAutoSlide();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops auto-advance so no page changes happen while the fragment is not in the
        // foreground.
        stopAutoSlide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopAutoSlide();
        // Clearing both key sets lets a recreated view request details again for slides that still
        // lack a description.
        pendingSliderHydrationKeys.clear();
        loadedSliderHydrationKeys.clear();
    }

    /**
     * Wires the top bar callbacks. The HOME tab only records the selection on MainActivity, since
     * this fragment already is home; other tabs are handed to navigateToTopTab.
     */
    private void setupTopNavigation() {
        if (topNavigation == null) {
            return;
        }
        topNavigation.setOnTabSelectedListener(tab -> {
            if (!(requireActivity() instanceof MainActivity)) {
                return;
            }
            MainActivity mainActivity = (MainActivity) requireActivity();
            if (tab == TopNavigationComponent.Tab.HOME) {
                mainActivity.setCurrentTopTab(tab);
            } else {
                mainActivity.navigateToTopTab(tab);
            }
        });
        topNavigation.setOnNotificationClickListener(v ->
                startActivity(new Intent(requireActivity(), NotificationHistoryActivity.class)));
        // Opens the account screen through MainActivity.loadFrag after resetBottomBar, so the
        // bottom bar's selection is reset before that fragment is shown.
        topNavigation.setOnProfileClickListener(v -> {
            if (!(requireActivity() instanceof MainActivity)) {
                return;
            }
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.resetBottomBar();
            mainActivity.loadFrag(new MyAccountFragment(), getString(R.string.account),
                    mainActivity.getSupportFragmentManager());
        });
    }

    /**
     * Splits the configured submenu entries for "home" into genre shortcuts (the strip) and the
     * rest (the pills). Null entries are skipped. Anchor pills from sections are added later in
     * buildHomeSectionAnchors.
     */
    private void setupCategoryFilters() {
        ArrayList<CatalogSubmenuItem> homeSubmenus = myApplication.getCatalogSubmenuItems("home");
        configuredCategoryFilters.clear();
        categoryFilters.clear();
        genreShortcuts.clear();

        for (CatalogSubmenuItem submenuItem : homeSubmenus) {
            if (submenuItem == null) {
                continue;
            }
            if (submenuItem.isGenreShortcut()) {
                genreShortcuts.add(submenuItem);
                continue;
            }
            configuredCategoryFilters.add(submenuItem);
        }

        // categoryFilters starts as a copy of the configured filters. Both lists are cleared
        // first, so calling this again does not duplicate entries.
        categoryFilters.addAll(configuredCategoryFilters);
        populateCategoryFilters();
        bindGenreShortcutStrip();
    }

    /**
     * Horizontal, fixed-size and without item animations. Nested scrolling is off so vertical
     * swipes over the strip go to the outer NestedScrollView.
     */
    private void setupGenreShortcutStrip() {
        if (rvGenreShortcuts == null) {
            return;
        }
        rvGenreShortcuts.setHasFixedSize(true);
        rvGenreShortcuts.setNestedScrollingEnabled(false);
        rvGenreShortcuts.setItemViewCacheSize(8);
        rvGenreShortcuts.setItemAnimator(null);
        rvGenreShortcuts.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
    }

    /**
     * With no shortcuts, the strip is hidden and its adapter dropped, so a later non-empty list
     * builds a fresh adapter. Otherwise the existing adapter is reattached and told its list
     * changed.
     */
    private void bindGenreShortcutStrip() {
        if (rvGenreShortcuts == null) {
            return;
        }
        if (genreShortcuts.isEmpty()) {
            rvGenreShortcuts.setVisibility(View.GONE);
            rvGenreShortcuts.setAdapter(null);
            genreShortcutAdapter = null;
            return;
        }
        rvGenreShortcuts.setVisibility(View.VISIBLE);
        if (genreShortcutAdapter == null) {
            // The adapter receives the genreShortcuts field itself, which is why the else branch
            // only needs notifyDataSetChanged after setupCategoryFilters refills that list.
            genreShortcutAdapter = new GenreShortcutAdapter(requireContext(), genreShortcuts);
            rvGenreShortcuts.setAdapter(genreShortcutAdapter);
            genreShortcutAdapter.setOnShortcutClickListener(this::openGenreShortcut);
        } else {
            rvGenreShortcuts.setAdapter(genreShortcutAdapter);
            genreShortcutAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Ignores items that are not genre shortcuts. The catalog screen receives the same three
     * extras that handleGenreFilterRoute sends: content_type, genre_id and title.
     */
    private void openGenreShortcut(CatalogSubmenuItem item) {
        if (item == null || !item.isGenreShortcut()) {
            return;
        }
        Intent intent = new Intent(requireActivity(), GenreCatalogActivity.class);
        intent.putExtra("content_type", item.getContentType());
        intent.putExtra("genre_id", item.getGenreId());
        intent.putExtra("title", item.getLabel());
        startActivity(intent);
    }

    /**
     * Passes the status bar height and the home top padding to the top bar so its content starts
     * below the system status bar.
     */
    private void applyTopInset() {
        if (topNavigation == null || getContext() == null) {
            return;
        }
        int statusBarHeight = getStatusBarHeight();
        topNavigation.applyTopInset(statusBarHeight, getResources().getDimensionPixelSize(R.dimen.home_top_padding));
    }

    /**
     * Adds 36dp plus the bottom navigation height as bottom padding to both the scroll view and
     * the section list, so the last row can scroll clear of the bottom bar. With density 2 and a
     * 64dp-high bar (128px), that is 72 + 128 = 200px.
     */
    private void applyBottomContentInset() {
        if (nestedScrollView == null || rvHome == null) {
            return;
        }
        int extraPadding = dp(36) + getResources().getDimensionPixelSize(R.dimen.home_bottom_nav_height);
        nestedScrollView.setPadding(
                nestedScrollView.getPaddingLeft(),
                nestedScrollView.getPaddingTop(),
                nestedScrollView.getPaddingRight(),
                extraPadding);
        rvHome.setPadding(
                rvHome.getPaddingLeft(),
                rvHome.getPaddingTop(),
                rvHome.getPaddingRight(),
                extraPadding);
    }

    /**
     * Looks up the platform dimen named status_bar_height in the "android" package. Returns 0 when
     * the identifier is not found, so the top inset then reduces to the home padding alone.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    private void setupScrollChrome() {
        // The cast selects NestedScrollView's own listener type rather than View's, so the scrollY
        // values come from the scroll view's content offset.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (!(requireActivity() instanceof MainActivity)) {
                return;
            }
            updateNavigationChrome(scrollY);
        });
    }

    /**
     * Maps the scroll offset to a progress value from 0 to 1 over heroFadeRangePx. The top bar
     * fades and slides up by that fraction of its height, and MainActivity gets the same value for
     * the bottom bar.
     */
    private void updateNavigationChrome(int scrollY) {
        if (!(requireActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity mainActivity = (MainActivity) requireActivity();
        // Worked example: with heroFadeRangePx 1200 and scrollY 300, progress is 0.25, so alpha is
        // 0.75 and the bar moves up by a quarter of its height. Math.max(1, …) guards the
        // division.
        float progress = Math.max(0f, Math.min(1f, (float) scrollY / Math.max(1, heroFadeRangePx)));

        if (topNavigation != null) {
            View topBar = topNavigation.getRootView();
            if (topBar != null) {
                // Before the first layout the bar reports height 0, so 92dp is used as the travel
                // distance instead.
                float barHeight = topBar.getHeight() > 0 ? topBar.getHeight() : dp(92);
                // At 0.995 and above, the nearly transparent bar becomes INVISIBLE, so it no
                // longer takes touches over the hero.
                topBar.setVisibility(progress >= 0.995f ? View.INVISIBLE : View.VISIBLE);
                topBar.setAlpha(1f - progress);
                topBar.setTranslationY(-(barHeight * progress));
            }
        }

        mainActivity.setBottomNavigationScrollProgress(progress);
    }

    /**
     * Slides the bar up by its own height and fades it out over 220 ms. The flag makes repeated
     * calls no-ops until showTopNavigation clears it.
     */
    private void hideTopNavigation() {
        if (topNavigation == null) {
            return;
        }
        if (!isTopNavHidden) {
            isTopNavHidden = true;
            View topBar = topNavigation.getRootView();
            topBar
                    .animate()
                    .translationY(-topBar.getHeight())
                    .alpha(0f)
                    .setDuration(220)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }

    /**
     * Returns early when the bar is already fully visible and not flagged hidden. animate false
     * snaps translation and alpha directly, as used by onResume.
     */
    private void showTopNavigation(boolean animate) {
        if (topNavigation == null) {
            return;
        }
        View topBar = topNavigation.getRootView();
        if (!isTopNavHidden && topBar.getAlpha() == 1f && topBar.getTranslationY() == 0f) {
            return;
        }
        isTopNavHidden = false;
        if (animate) {
            topBar
                    .animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(220)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        } else {
            topBar.setTranslationY(0f);
            topBar.setAlpha(1f);
        }
    }

    /**
     * Rebuilds every pill from categoryFilters. The scroller is hidden when there are no filters.
     * If nothing is selected yet, the first pill becomes active.
     */
    private void populateCategoryFilters() {
        if (llCategoryFilter == null || !isAdded()) {
            return;
        }
        llCategoryFilter.removeAllViews();
        if (hsCategoryFilter != null) {
            hsCategoryFilter.setVisibility(categoryFilters.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (categoryFilters.isEmpty()) {
            return;
        }

        if (activeCategoryFilter == null) {
            activeCategoryFilter = categoryFilters.get(0);
        }

        for (int i = 0; i < categoryFilters.size(); i++) {
            CatalogSubmenuItem item = categoryFilters.get(i);
            // Only the first pill gets no start margin. Each pill's selected state is bound right
            // after it is added.
            TextView pill = createCategoryPill(item, i == 0);
            llCategoryFilter.addView(pill);
            bindCategoryPillState(pill, item.equals(activeCategoryFilter));
        }
    }

    /**
     * Builds one text pill. Its click either opens a genre catalog or selects the pill and scrolls
     * to the section whose id equals the item's value; a value matching no section id leaves the
     * list where it is.
     */
    private TextView createCategoryPill(CatalogSubmenuItem item, boolean isFirst) {
        TextView pill = new TextView(requireContext());
        pill.setText(item.getLabel());
        pill.setTextSize(16f);
        pill.setOnClickListener(v -> {
            // Genre-filter pills leave the current selection unchanged, because
            // handleGenreFilterRoute consumes the click first.
            if (handleGenreFilterRoute(item)) {
                return;
            }
            activeCategoryFilter = item;
            refreshCategoryPillSelection();
            if (hsCategoryFilter != null) {
                // Scrolls the pill strip so the tapped pill sits 18dp from the left edge, clamped
                // at 0 for pills near the start.
                hsCategoryFilter.smoothScrollTo(Math.max(0, pill.getLeft() - dp(18)), 0);
            }
            scrollToHomeSection(item.getValue());
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (!isFirst) {
            params.setMarginStart(dp(24));
        }
        pill.setLayoutParams(params);
        return pill;
    }

    /**
     * Returns true only when the item is a genre filter and the catalog activity was started,
     * telling the pill click to stop there.
     */
    private boolean handleGenreFilterRoute(CatalogSubmenuItem item) {
        if (item == null || !item.isGenreFilter()) {
            return false;
        }
        Intent intent = new Intent(requireActivity(), GenreCatalogActivity.class);
        intent.putExtra("content_type", item.getContentType());
        intent.putExtra("genre_id", item.getGenreId());
        intent.putExtra("title", item.getLabel());
        startActivity(intent);
        return true;
    }

    /**
     * Re-styles existing pills without rebuilding them. It pairs child i with
     * categoryFilters.get(i), and the bound check skips any child beyond the list's size.
     */
    private void refreshCategoryPillSelection() {
        if (llCategoryFilter == null) {
            return;
        }
        for (int i = 0; i < llCategoryFilter.getChildCount(); i++) {
            View child = llCategoryFilter.getChildAt(i);
            if (!(child instanceof TextView) || i >= categoryFilters.size()) {
                continue;
            }
            bindCategoryPillState((TextView) child, categoryFilters.get(i).equals(activeCategoryFilter));
        }
    }

    /**
     * The active pill gets its background and 22dp side padding around opaque white text. Inactive
     * pills have no background, no side padding, and white text at alpha 0x99 (153 of 255, about
     * 60%).
     */
    private void bindCategoryPillState(TextView pill, boolean selected) {
        if (pill == null) {
            return;
        }
        if (selected) {
            pill.setBackgroundResource(R.drawable.bg_home_filter_active);
            pill.setTextColor(0xFFFFFFFF);
            pill.setPadding(dp(22), dp(10), dp(22), dp(10));
        } else {
            pill.setBackground(null);
            pill.setTextColor(0x99FFFFFF);
            pill.setPadding(0, dp(10), 0, dp(10));
        }
    }

    /**
     * Shorthand that always rebuilds the adapters after filtering.
     */
    private void applyHomeFilter(CatalogSubmenuItem filterItem) {
        applyHomeFilter(filterItem, true);
    }

    /**
     * Refills homeList in place from allHomeList. A null filter, or an empty full list, copies
     * everything. With rebuildAdapter false the list changes but the adapters stay as they were
     * until displayData runs.
     */
    private void applyHomeFilter(CatalogSubmenuItem filterItem, boolean rebuildAdapter) {
        homeList.clear();
        if (filterItem == null || allHomeList.isEmpty()) {
            homeList.addAll(allHomeList);
        } else {
            for (ItemHome itemHome : allHomeList) {
                if (matchesHomeFilter(itemHome, filterItem)) {
                    homeList.add(itemHome);
                }
            }
        }
        if (rebuildAdapter) {
            displayData();
        }
    }

    /**
     * Decides one section against one filter by the filter's type. A missing or "all" type, and
     * any type not listed here, keeps the section; a null section or filter is also kept.
     */
    private boolean matchesHomeFilter(ItemHome itemHome, CatalogSubmenuItem filterItem) {
        if (itemHome == null || filterItem == null) {
            return true;
        }

        String filterType = filterItem.getType();
        // The value is trimmed and lower-cased once here; containsIgnoreCase lower-cases both
        // sides again anyway.
        String filterValue = filterItem.getValue() == null ? "" : filterItem.getValue().trim().toLowerCase();

        if ("all".equals(filterType) || TextUtils.isEmpty(filterType)) {
            return true;
        }

        // Keeps the built-in recently watched section, plus any section whose title contains the
        // value.
        if ("recent".equals(filterType)) {
            return "Recent".equalsIgnoreCase(itemHome.getHomeType())
                    || containsIgnoreCase(itemHome.getHomeTitle(), filterValue);
        }

        // Substring match on the normalized home type. For example, value "show" matches type
        // "Shows".
        if ("content_type".equals(filterType)) {
            return containsIgnoreCase(itemHome.getHomeType(), filterValue);
        }

        if ("premium".equals(filterType)) {
            return sectionHasPremiumContent(itemHome);
        }

        // Matches on the section title, or on any item title inside the section. With an empty
        // value, both checks return false, so the section is dropped.
        if ("section_title".equals(filterType) || "keyword".equals(filterType)) {
            return containsIgnoreCase(itemHome.getHomeTitle(), filterValue)
                    || sectionContainsKeyword(itemHome, filterValue);
        }

        return true;
    }

    /**
     * True as soon as one non-null item is marked premium. Sections with a null content list count
     * as not premium.
     */
    private boolean sectionHasPremiumContent(ItemHome itemHome) {
        if (itemHome == null || itemHome.getItemHomeContents() == null) {
            return false;
        }
        for (ItemHomeContent content : itemHome.getItemHomeContents()) {
            if (content != null && content.isPremium()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for an empty keyword, so an empty keyword filter never matches by item titles.
     */
    private boolean sectionContainsKeyword(ItemHome itemHome, String filterValue) {
        if (itemHome == null || itemHome.getItemHomeContents() == null || TextUtils.isEmpty(filterValue)) {
            return false;
        }
        for (ItemHomeContent content : itemHome.getItemHomeContents()) {
            if (content != null && containsIgnoreCase(content.getVideoTitle(), filterValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty text on either side means no match. Both sides use String.toLowerCase with the default
     * locale.
     */
    private boolean containsIgnoreCase(String source, String query) {
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(query)) {
            return false;
        }
        return source.toLowerCase().contains(query.toLowerCase());
    }

    /**
     * Vertical list with a 12-view cache and no item animations. Nested scrolling is off so the
     * outer NestedScrollView does the scrolling; scrollToHomeSectionPosition measures row offsets
     * inside this list.
     */
    private void recyclerViewProperty(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(12);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setFocusable(false);
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Posts the home request. The body is the API object converted to JSON by Gson, with user_id
     * added (empty when not logged in), Base64-encoded and sent as the "data" parameter.
     */
    private void getHome() {
        AsyncHttpClient client = HttpClientProvider.newClient();

        RequestParams params = new RequestParams();
        API api = new API();
        JsonObject jsObj = (JsonObject) new Gson().toJsonTree(api);
        jsObj.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getSavedUserId() : "");
        params.put("data", API.toBase64(jsObj.toString()));

        client.post(Constant.HOME_URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // Shows the spinner but keeps any cached content visible. The scroll view is
                // hidden only when nothing has been rendered yet.
                mProgressBar.setVisibility(View.VISIBLE);
                lyt_not_found.setVisibility(View.GONE);
                if (hasHomeContent()) {
                    nestedScrollView.setVisibility(View.VISIBLE);
                } else {
                    nestedScrollView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The reply can arrive after the fragment left the screen; touching views then
                // would act on a detached or destroyed view.
                if (!isAdded() || getContext() == null || getView() == null) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);
                String payload = responseBody == null ? "" : new String(responseBody);

                // Only a payload that parsed and produced content is stored, so the next cold
                // start renders it before the network replies. A reply without content is not
                // cached.
                boolean applied = applyHomePayload(payload);
                if (applied) {
                    myApplication.saveHomePayload(payload);
                } else if (!hasHomeContent()) {
                    nestedScrollView.setVisibility(View.GONE);
                    lyt_not_found.setVisibility(View.VISIBLE);
                }
            }

            // A failed request keeps whatever the cache rendered; the empty state appears only
            // when there is nothing else to show.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isAdded() || getContext() == null || getView() == null) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);
                if (hasHomeContent()) {
                    nestedScrollView.setVisibility(View.VISIBLE);
                    lyt_not_found.setVisibility(View.GONE);
                } else {
                    nestedScrollView.setVisibility(View.GONE);
                    lyt_not_found.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * True when at least one slide or one visible section exists. The null checks allow calls made
     * before onCreateView has created the lists.
     */
    private boolean hasHomeContent() {
        return (sliderList != null && !sliderList.isEmpty()) || (homeList != null && !homeList.isEmpty());
    }

    /**
     * Parses one home reply into slides and sections. New items go into local lists and replace
     * the fields only after the whole parse succeeds, so a JSONException leaves the screen as it
     * was. Returns true only if the result has content.
     */
    private boolean applyHomePayload(String jsonResponse) {
        if (TextUtils.isEmpty(jsonResponse) || !isAdded()) {
            return false;
        }

        ArrayList<ItemSlider> newSliderList = new ArrayList<>();
        ArrayList<ItemHome> newHomeSections = new ArrayList<>();

        try {
            String normalizedResponse = jsonResponse.trim();
            JSONObject mainJson;

            // The root may be a JSON array; its first object is then used, and an empty array or a
            // non-object first entry rejects the payload.
            if (normalizedResponse.startsWith("[")) {
                JSONArray rootArray = new JSONArray(normalizedResponse);
                if (rootArray.length() == 0) {
                    return false;
                }
                mainJson = rootArray.optJSONObject(0);
                if (mainJson == null) {
                    return false;
                }
            } else {
                mainJson = new JSONObject(normalizedResponse);
            }

            // The data sits under the VIDEO_STREAMING_APP key as an object, or as an array whose
            // first object is used. A root that carries known home keys itself is used directly.
            JSONObject streamingJson = mainJson.optJSONObject("VIDEO_STREAMING_APP");
            if (streamingJson == null) {
                JSONArray streamingArray = mainJson.optJSONArray("VIDEO_STREAMING_APP");
                if (streamingArray != null && streamingArray.length() > 0) {
                    streamingJson = streamingArray.optJSONObject(0);
                }
            }
            if (streamingJson == null && looksLikeHomePayload(mainJson)) {
                streamingJson = mainJson;
            }
            if (streamingJson == null) {
                return false;
            }

            // Slider keys are tried in order on the data object. If it has none, the root object
            // is tried too, but only when the data came from a wrapper.
            JSONArray sliderArray = firstAvailableArray(streamingJson, "slider", "sliders", "hero_slider");
            if ((sliderArray == null || sliderArray.length() == 0) && streamingJson != mainJson) {
                sliderArray = firstAvailableArray(mainJson, "slider", "sliders", "hero_slider");
            }
            if (sliderArray != null) {
                for (int i = 0; i < sliderArray.length(); i++) {
                    JSONObject objSlider = sliderArray.optJSONObject(i);
                    if (objSlider == null) {
                        continue;
                    }
                    ItemSlider itemSlider = new ItemSlider();
                    itemSlider.setId(objSlider.optString("slider_post_id", ""));
                    itemSlider.setSliderTitle(objSlider.optString("slider_title", ""));
                    // Image keys in priority order; the first non-empty value that does not read
                    // "null" wins.
                    itemSlider.setSliderImage(getFirstAvailable(objSlider,
                            "slider_image_android",
                            "slider_mobile_poster",
                            "slider_image_mobile",
                            "slider_image"));
                    itemSlider.setSliderType(objSlider.optString("slider_type", ""));
                    itemSlider.setSliderDescription(resolveSliderDescription(objSlider));
                    itemSlider.setSliderRating(resolveSliderRating(objSlider));
                    itemSlider.setSliderYear(resolveSliderYear(objSlider));
                    // Meta is resolved last because it needs the normalized slider type and the
                    // year extracted just above.
                    itemSlider.setSliderMeta(resolveSliderMeta(objSlider, itemSlider.getSliderType(), itemSlider.getSliderYear()));
                    // Premium only when video_access equals "Paid" ignoring case; a missing key
                    // gives false.
                    itemSlider.setPremium("Paid".equalsIgnoreCase(objSlider.optString("video_access")));
                    newSliderList.add(itemSlider);
                }
            }

            // Recently watched entries become one built-in section with id "-1" and type "Recent".
            // Its default order is 0, ahead of the 10 and 20 for the upcoming lists and the 100+
            // for server sections.
            JSONArray objRecentArray = streamingJson.optJSONArray("recently_watched");
            if (objRecentArray != null && objRecentArray.length() > 0) {
                ItemHome itemRecent = new ItemHome();
                // The "-1" id keeps built-in sections out of the anchor pills in
                // buildHomeSectionAnchors.
                itemRecent.setHomeId("-1");
                itemRecent.setHomeTitle(getString(R.string.home_recently_watched));
                itemRecent.setHomeType("Recent");
                itemRecent.setDisplayOrder(parseDisplayOrder(streamingJson, 0,
                        "recently_watched_order", "recently_watched_position", "recent_order"));

                ArrayList<ItemHomeContent> recentContentList = new ArrayList<>();
                for (int i = 0; i < objRecentArray.length(); i++) {
                    JSONObject objRecent = objRecentArray.optJSONObject(i);
                    if (objRecent == null) {
                        continue;
                    }
                    ItemHomeContent itemRecentContent = new ItemHomeContent();
                    itemRecentContent.setVideoId(objRecent.optString("video_id", ""));
                    itemRecentContent.setVideoImage(resolveRecentBannerImage(objRecent));
                    itemRecentContent.setVideoType(normalizeVideoType(objRecent.optString("video_type", "")));
                    itemRecentContent.setHomeType("Recent");
                    // Recent items always use banner cards, whatever style the payload would give.
                    itemRecentContent.setCardStyle("banner");
                    itemRecentContent.setVideoTitle(resolveRecentTitle(objRecent));
                    itemRecentContent.setVideoLogo(resolveRecentLogo(objRecent));
                    itemRecentContent.setVideoBadge(resolveRecentBadge(objRecent));
                    itemRecentContent.setVideoMeta(resolveRecentMeta(objRecent));
                    itemRecentContent.setSeasonId(objRecent.optString("season_id", ""));
                    itemRecentContent.setEpisodeId(objRecent.optString("episode_id", ""));
                    itemRecentContent.setPremium("Paid".equalsIgnoreCase(objRecent.optString("video_access")));
                    int backendProgress = resolveRecentProgress(objRecent);
                    // The lookup key is built only after video type and episode id are set,
                    // because buildRecentPlaybackKey reads both.
                    int localProgress = myApplication.getPlaybackProgressPercent(buildRecentPlaybackKey(itemRecentContent));
                    // Shows the further of the server and local progress. With 40 from the server
                    // and 65 stored locally, the card shows 65.
                    itemRecentContent.setWatchProgress(Math.max(backendProgress, localProgress));
                    recentContentList.add(itemRecentContent);
                }
                itemRecent.setItemHomeContents(recentContentList);
                // A section whose entries were all null is dropped, even though the array itself
                // was not empty.
                if (!recentContentList.isEmpty()) {
                    newHomeSections.add(itemRecent);
                }
            }

            // Upcoming movies form a poster section with id "-1", type "Movie" and default order
            // 10. Premium comes from movie_access.
            JSONArray objMovieArray = streamingJson.optJSONArray("upcoming_movies");
            if (objMovieArray != null && objMovieArray.length() > 0) {
                ItemHome itemMovie = new ItemHome();
                itemMovie.setHomeId("-1");
                itemMovie.setHomeTitle(getString(R.string.home_upcoming_movie));
                itemMovie.setHomeType("Movie");
                itemMovie.setDisplayOrder(parseDisplayOrder(streamingJson, 10,
                        "upcoming_movies_order", "upcoming_movies_position", "upcoming_movie_order"));

                ArrayList<ItemHomeContent> movieContentList = new ArrayList<>();
                for (int i = 0; i < objMovieArray.length(); i++) {
                    JSONObject objMovie = objMovieArray.optJSONObject(i);
                    if (objMovie == null) {
                        continue;
                    }
                    ItemHomeContent itemMovieContent = new ItemHomeContent();
                    itemMovieContent.setVideoId(objMovie.optString("movie_id", ""));
                    itemMovieContent.setVideoTitle(objMovie.optString("movie_title", ""));
                    itemMovieContent.setVideoImage(objMovie.optString("movie_poster", ""));
                    itemMovieContent.setVideoLogo(resolveHomeLogo(objMovie, "Movie"));
                    itemMovieContent.setVideoType("Movie");
                    itemMovieContent.setHomeType("Movie");
                    itemMovieContent.setCardStyle("poster");
                    itemMovieContent.setPremium("Paid".equalsIgnoreCase(objMovie.optString("movie_access")));
                    movieContentList.add(itemMovieContent);
                }
                itemMovie.setItemHomeContents(movieContentList);
                if (!movieContentList.isEmpty()) {
                    newHomeSections.add(itemMovie);
                }
            }

            // Upcoming series form a poster section with id "-1", type "Shows" and default order
            // 20. Premium comes from show_access.
            JSONArray objSeriesArray = streamingJson.optJSONArray("upcoming_series");
            if (objSeriesArray != null && objSeriesArray.length() > 0) {
                ItemHome itemSeries = new ItemHome();
                itemSeries.setHomeId("-1");
                itemSeries.setHomeTitle(getString(R.string.home_upcoming_show));
                itemSeries.setHomeType("Shows");
                itemSeries.setDisplayOrder(parseDisplayOrder(streamingJson, 20,
                        "upcoming_series_order", "upcoming_series_position", "upcoming_show_order"));

                ArrayList<ItemHomeContent> seriesContentList = new ArrayList<>();
                for (int i = 0; i < objSeriesArray.length(); i++) {
                    JSONObject objSeries = objSeriesArray.optJSONObject(i);
                    if (objSeries == null) {
                        continue;
                    }
                    ItemHomeContent itemSeriesContent = new ItemHomeContent();
                    itemSeriesContent.setVideoId(objSeries.optString("show_id", ""));
                    itemSeriesContent.setVideoTitle(objSeries.optString("show_title", ""));
                    itemSeriesContent.setVideoImage(objSeries.optString("show_poster", ""));
                    itemSeriesContent.setVideoLogo(resolveHomeLogo(objSeries, "Shows"));
                    itemSeriesContent.setVideoType("Shows");
                    itemSeriesContent.setHomeType("Shows");
                    itemSeriesContent.setCardStyle("poster");
                    itemSeriesContent.setPremium("Paid".equalsIgnoreCase(objSeries.optString("show_access")));
                    seriesContentList.add(itemSeriesContent);
                }
                itemSeries.setItemHomeContents(seriesContentList);
                if (!seriesContentList.isEmpty()) {
                    newHomeSections.add(itemSeries);
                }
            }

            // Server-defined sections. As with the slider, the root object is checked when the
            // wrapped data has no non-empty section array.
            JSONArray customArray = firstAvailableArray(streamingJson, "home_sections", "custom_sections", "sections");
            if ((customArray == null || customArray.length() == 0) && streamingJson != mainJson) {
                customArray = firstAvailableArray(mainJson, "home_sections", "custom_sections", "sections");
            }
            if (customArray != null) {
                for (int i = 0; i < customArray.length(); i++) {
                    JSONObject objHome = customArray.optJSONObject(i);
                    if (objHome == null) {
                        continue;
                    }
                    ItemHome itemHome = new ItemHome();
                    String homeTitle = getFirstAvailable(objHome, "home_title", "section_title", "title", "name");
                    // Uses an explicit id when present; otherwise an id is made from the title and
                    // index, so anchor pills can still find the section.
                    itemHome.setHomeId(resolveHomeSectionId(objHome, i, homeTitle));
                    itemHome.setHomeTitle(homeTitle);
                    itemHome.setHomeType(normalizeVideoType(getFirstAvailable(objHome, "home_type", "section_type", "content_type", "video_type")));
                    // The default order is the array index plus 100. For example, the third
                    // section without an order key gets 102 and sorts after all built-in sections
                    // that use their defaults.
                    itemHome.setDisplayOrder(parseDisplayOrder(objHome, i + 100));

                    String homeType = itemHome.getHomeType();
                    String sectionCardStyle = resolveCardStyle(objHome, "poster");
                    // The first non-empty array among these keys holds the section's items.
                    JSONArray contentArray = firstAvailableArray(objHome, "home_content", "section_content", "items", "content",
                            "shows", "series", "movies", "movie");
                    ArrayList<ItemHomeContent> contentList = new ArrayList<>();
                    if (contentArray != null) {
                        for (int j = 0; j < contentArray.length(); j++) {
                            JSONObject objContent = contentArray.optJSONObject(j);
                            if (objContent == null) {
                                continue;
                            }
                            ItemHomeContent itemContent = new ItemHomeContent();
                            String resolvedType = getFirstAvailable(objContent, "video_type", "home_type", "content_type", "show_type");
                            // An item without its own type inherits the section's already
                            // normalized type.
                            if (TextUtils.isEmpty(resolvedType)) {
                                resolvedType = homeType;
                            }
                            resolvedType = normalizeVideoType(resolvedType);
                            itemContent.setVideoId(getFirstAvailable(objContent, "video_id", "movie_id", "show_id", "sport_id", "tv_id", "id"));
                            itemContent.setVideoTitle(getFirstAvailable(objContent, "video_title", "movie_title", "show_title",
                                    "sport_title", "tv_title", "title", "name"));
                            // An item's own style keys override the section style, and the chosen
                            // style decides which image keys are preferred.
                            String cardStyle = resolveCardStyle(objContent, sectionCardStyle);
                            itemContent.setCardStyle(cardStyle);
                            itemContent.setVideoImage(resolveHomeSectionImage(objContent, resolvedType, cardStyle));
                            itemContent.setVideoLogo(resolveHomeLogo(objContent, resolvedType));
                            itemContent.setVideoType(resolvedType);
                            itemContent.setHomeType(resolvedType);
                            itemContent.setVideoBadge(resolveHomeSectionBadge(objContent));
                            itemContent.setVideoMeta(resolveHomeSectionMeta(objContent, resolvedType));
                            // Premium when the first non-empty access key, tried in this order,
                            // equals "Paid" ignoring case.
                            itemContent.setPremium("Paid".equalsIgnoreCase(getFirstAvailable(objContent, "video_access",
                                    "movie_access", "show_access", "series_access", "sport_access", "tv_access")));
                            contentList.add(itemContent);
                        }
                    }
                    itemHome.setItemHomeContents(contentList);
                    if (!contentList.isEmpty()) {
                        newHomeSections.add(itemHome);
                    }
                }
            }

            // Sorted before publishing so homeList, allHomeList and the anchor pills share one
            // order.
            sortHomeSections(newHomeSections);

            // Slides are about to be replaced, so hydration state from the previous set is
            // dropped. The lists are changed in place rather than reassigned, so every holder of
            // these list objects sees the new contents.
            pendingSliderHydrationKeys.clear();
            loadedSliderHydrationKeys.clear();
            sliderList.clear();
            sliderList.addAll(newSliderList);
            allHomeList.clear();
            allHomeList.addAll(newHomeSections);
            // homeList receives every section, whatever pill is active; clicking a pill only
            // scrolls, it does not filter.
            homeList.clear();
            homeList.addAll(newHomeSections);
            // Anchors are rebuilt before displayData so the pills and section rows come from the
            // same parse.
            buildHomeSectionAnchors();

            displayData();
            // Image prefetch runs 350 ms after the views are bound.
            scheduleHomeImagePrefetch();

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return hasHomeContent();
    }

    /**
     * Makes the hero 80% of the screen height and derives the fade range from it. On a 2000px-tall
     * screen at density 3: height 1600, range max(1600 − 330, 720) = 1270.
     */
    private void applyHeroSliderHeight() {
        if (!isAdded() || viewPager == null) {
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int desiredHeight = Math.round(metrics.heightPixels * 0.80f);
        heroFadeRangePx = Math.max(desiredHeight - dp(110), dp(240));

        ViewGroup.LayoutParams pagerParams = viewPager.getLayoutParams();
        if (pagerParams != null && pagerParams.height != desiredHeight) {
            pagerParams.height = desiredHeight;
            viewPager.setLayoutParams(pagerParams);
        }

        // The slider container gets the same height as the pager so overlaid hero text lines up
        // with the page images.
        ViewGroup.LayoutParams heroParams = lytSlider.getLayoutParams();
        if (heroParams != null && heroParams.height != desiredHeight) {
            heroParams.height = desiredHeight;
            lytSlider.setLayoutParams(heroParams);
        }
    }

    /**
     * Strips markup and caps the text at 150 characters: a longer text keeps its first 147
     * characters, trimmed, plus "...".
     */
    private String resolveSliderDescription(JSONObject objSlider) {
        String raw = sanitizeSynopsis(getFirstAvailable(objSlider,
                "slider_description",
                "slider_desc",
                "description"));
        if (raw.length() > 150) {
            return raw.substring(0, 147).trim() + "...";
        }
        return raw;
    }

    /**
     * Keeps only letters, digits and '+', then upper-cases. A plain one- or two-digit rating gets
     * an "A" prefix, so "12" becomes "A12", "pg-13" becomes "PG13" and "16+" stays "16+". Empty
     * input returns the default rating string.
     */
    private String resolveSliderRating(JSONObject objSlider) {
        String raw = getFirstAvailable(objSlider,
                "slider_rating",
                "content_rating",
                "certification",
                "age_rating");
        if (TextUtils.isEmpty(raw)) {
            return getString(R.string.home_rating_default);
        }

        String cleaned = raw.replaceAll("[^0-9A-Za-z+]", "").toUpperCase();
        if (cleaned.matches("\\d{1,2}")) {
            return "A" + cleaned;
        }
        return cleaned;
    }

    /**
     * Takes the first year found in any of these keys, so "2021-05-03" gives "2021".
     */
    private String resolveSliderYear(JSONObject objSlider) {
        String raw = getFirstAvailable(objSlider,
                "slider_year",
                "year",
                "release_year",
                "release_date",
                "date",
                "first_air_date");
        return extractYear(raw);
    }

    /**
     * Picks one meta text by priority: season count, then duration, then an explicit meta or year
     * value, then a label for the content type.
     */
    private String resolveSliderMeta(JSONObject objSlider, String sliderType, String sliderYear) {
        int totalSeasons = parsePositiveInt(getFirstAvailable(objSlider,
                "total_seasons",
                "season_count",
                "seasons",
                "number_of_seasons",
                "total_season"));
        // "3 seasons" parses to 3 and uses the plural string; 1 uses the single-season string.
        if (totalSeasons > 0) {
            if (totalSeasons == 1) {
                return getString(R.string.home_season_single, totalSeasons);
            }
            return getString(R.string.home_season_plural, totalSeasons);
        }

        String duration = getFirstAvailable(objSlider,
                "movie_duration",
                "duration",
                "runtime");
        if (!TextUtils.isEmpty(duration)) {
            return duration;
        }

        String rawMeta = getFirstAvailable(objSlider,
                "slider_meta",
                "slider_year",
                "year",
                "release_year");
        if (!TextUtils.isEmpty(rawMeta)) {
            // A raw value that contains the extracted year (for example "2019" when the year is
            // 2019) returns the default meta instead, since the year already shows in tvHeroYear.
            if (!TextUtils.isEmpty(sliderYear) && rawMeta.contains(sliderYear)) {
                return getString(R.string.home_meta_default);
            }
            return rawMeta;
        }

        // Unknown or missing types normalize to "Movie" and so get the movie label.
        String normalizedType = normalizeVideoType(sliderType);
        switch (normalizedType) {
            case "Shows":
                return getString(R.string.menu_tv_show);
            case "Movie":
                return getString(R.string.menu_movie);
            case "Sports":
                return getString(R.string.menu_sport);
            case "LiveTV":
                return getString(R.string.menu_tv);
            default:
                return getString(R.string.home_meta_default);
        }
    }

    /**
     * Returns the first four-digit run starting with 19 or 20, so "Released 1998" gives "1998".
     * Text without such a run gives "".
     */
    private String extractYear(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) {
            return "";
        }
        Matcher matcher = Pattern.compile("(19|20)\\d{2}").matcher(rawValue);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    /**
     * Reads the first run of up to three digits, so "1234" gives 123 and "3 seasons" gives 3.
     * Returns 0 when no digit is present.
     */
    private int parsePositiveInt(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) {
            return 0;
        }
        Matcher matcher = Pattern.compile("(\\d{1,3})").matcher(rawValue);
        if (!matcher.find()) {
            return 0;
        }
        try {
            return Math.max(Integer.parseInt(matcher.group(1)), 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Rebuilds both adapters from the current lists on every call, and sets slider, section and
     * empty-state visibility together.
     */
    private void displayData() {
        if (!sliderList.isEmpty()) {
            lytSlider.setVisibility(View.VISIBLE);
            sliderAdapter = new SliderAdapter(requireActivity(), sliderList);
            viewPager.setAdapter(sliderAdapter);
            // At most 6 dots are drawn; updateSliderIndicator maps later pages onto them by
            // modulo.
            setupSliderIndicators(Math.min(6, sliderList.size()));
            updateSliderIndicator(0, false);
            bindHeroContent(0);
            // Existing listeners are removed first, so repeated displayData calls do not stack
            // page listeners.
            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    updateSliderIndicator(position, true);
                    bindHeroContent(position);
                }
            });
            // Requests details for every slide without a description, not only the one on screen.
            hydrateMissingSliderContent();
        } else {
            lytSlider.setVisibility(View.GONE);
            // With no slides, the dots and their references are dropped so updateSliderIndicator
            // has nothing to animate.
            llSliderIndicator.removeAllViews();
            indicatorViews.clear();
        }

        if (!homeList.isEmpty()) {
            rvHome.setVisibility(View.VISIBLE);
            homeAdapter = new HomeAdapter(getActivity(), homeList);
            rvHome.setAdapter(homeAdapter);

            // The row position indexes homeList. The id and type go to the "see more" fragment,
            // and the section title becomes its back stack name and toolbar title.
            homeAdapter.setOnItemClickListener(position -> {
                ItemHome itemHome = homeList.get(position);
                Bundle bundle = new Bundle();
                bundle.putString("Id", itemHome.getHomeId());
                bundle.putString("Type", itemHome.getHomeType());
                HomeContentMoreFragment contentMoreFragment = new HomeContentMoreFragment();
                contentMoreFragment.setArguments(bundle);
                changeFragment(contentMoreFragment, itemHome.getHomeTitle());
            });
        } else {
            rvHome.setVisibility(View.GONE);
        }

        if (sliderList.isEmpty() && homeList.isEmpty()) {
            nestedScrollView.setVisibility(View.GONE);
            lyt_not_found.setVisibility(View.VISIBLE);
        } else {
            nestedScrollView.setVisibility(View.VISIBLE);
            lyt_not_found.setVisibility(View.GONE);
        }

        // Restarts the auto-slide timer so it counts from the new adapter's first page.
        startAutoSlide();
    }

    /**
     * Finds the first visible section whose id equals the pill value. The scroll is posted so it
     * runs after any pending layout of the list.
     */
    private void scrollToHomeSection(String sectionId) {
        if (TextUtils.isEmpty(sectionId) || rvHome == null || nestedScrollView == null) {
            return;
        }

        int targetIndex = -1;
        for (int i = 0; i < homeList.size(); i++) {
            ItemHome itemHome = homeList.get(i);
            if (itemHome != null && sectionId.equals(itemHome.getHomeId())) {
                targetIndex = i;
                break;
            }
        }

        if (targetIndex < 0) {
            return;
        }

        int finalTargetIndex = targetIndex;
        rvHome.post(() -> scrollToHomeSectionPosition(finalTargetIndex, 0));
    }

    private void scrollToHomeSectionPosition(int targetIndex, int attempt) {
        if (!isAdded() || rvHome == null || nestedScrollView == null) {
            return;
        }

        // The row may not be laid out yet; scroll it into the recycler and retry a few times
        RecyclerView.ViewHolder holder = rvHome.findViewHolderForAdapterPosition(targetIndex);
        // Up to three retries, so four lookups in total, before giving up on a row that never got
        // a view holder.
        if (holder == null && attempt < 3) {
            rvHome.scrollToPosition(targetIndex);
            rvHome.post(() -> scrollToHomeSectionPosition(targetIndex, attempt + 1));
            return;
        }

        if (holder == null) {
            return;
        }

        int topNavHeight = topNavigation != null && topNavigation.getRootView() != null
                ? topNavigation.getRootView().getHeight()
                : 0;
        // Converts the row position into a scroll offset: list top plus row top, minus the top bar
        // height and a 10dp gap, clamped at 0. For example, 1600 + 900 − 250 − 30 = 2220.
        int targetY = rvHome.getTop() + holder.itemView.getTop() - topNavHeight - dp(10);
        nestedScrollView.smoothScrollTo(0, Math.max(0, targetY));
    }

    /**
     * Sorts by display order ascending, then by title ignoring case. Null sections count as
     * Integer.MAX_VALUE and sort last; for two sections of order 5, "action" comes before "Drama".
     */
    private void sortHomeSections(ArrayList<ItemHome> homeSections) {
        Collections.sort(homeSections, new Comparator<ItemHome>() {
            @Override
            public int compare(ItemHome left, ItemHome right) {
                int orderCompare = Integer.compare(
                        left == null ? Integer.MAX_VALUE : left.getDisplayOrder(),
                        right == null ? Integer.MAX_VALUE : right.getDisplayOrder());
                if (orderCompare != 0) {
                    return orderCompare;
                }

                String leftTitle = left == null ? "" : safeValue(left.getHomeTitle());
                String rightTitle = right == null ? "" : safeValue(right.getHomeTitle());
                return leftTitle.compareToIgnoreCase(rightTitle);
            }
        });
    }

    /**
     * Rebuilds the pills as the configured filters plus one "section_title" pill per titled,
     * non-empty server section, with the section id as value. Built-in "-1" sections never get a
     * pill.
     */
    private void buildHomeSectionAnchors() {
        categoryFilters.clear();
        categoryFilters.addAll(configuredCategoryFilters);
        for (ItemHome itemHome : allHomeList) {
            if (itemHome == null || itemHome.getItemHomeContents() == null
                    || itemHome.getItemHomeContents().isEmpty()
                    || "-1".equals(itemHome.getHomeId())
                    || TextUtils.isEmpty(itemHome.getHomeTitle())) {
                continue;
            }
            categoryFilters.add(new CatalogSubmenuItem(
                    itemHome.getHomeTitle(),
                    "section_title",
                    itemHome.getHomeId()
            ));
        }

        // Each rebuild makes new pill objects, so the old selection is matched by type and value
        // rather than by identity. If no pill matches, the first pill becomes active.
        if (activeCategoryFilter != null) {
            boolean foundActive = false;
            String activeType = safeValue(activeCategoryFilter.getType());
            String activeValue = safeValue(activeCategoryFilter.getValue());
            for (CatalogSubmenuItem item : categoryFilters) {
                if (item != null
                        && activeType.equals(safeValue(item.getType()))
                        && activeValue.equals(safeValue(item.getValue()))) {
                    foundActive = true;
                    break;
                }
            }
            if (!foundActive) {
                activeCategoryFilter = categoryFilters.isEmpty() ? null : categoryFilters.get(0);
            }
        } else {
            activeCategoryFilter = categoryFilters.isEmpty() ? null : categoryFilters.get(0);
        }
        populateCategoryFilters();
    }

    /**
     * Warms the image cache in two batches: the first few hero images, then up to two images from
     * each of the first three sections. The limits come from ImageLoader.getSafePrefetchLimit.
     */
    private void prefetchHeroAndSectionImages() {
        if (!isAdded() || !ImageLoader.canPrefetchNow()) {
            return;
        }

        ArrayList<String> heroUrls = new ArrayList<>();
        // The hero limit is the smaller of the slide count and the safe limit for 2; the same
        // number is passed on to prefetchAllBanners.
        int heroLimit = Math.min(ImageLoader.getSafePrefetchLimit(2), sliderList.size());
        for (int i = 0; i < heroLimit; i++) {
            ItemSlider slider = sliderList.get(i);
            if (slider == null || TextUtils.isEmpty(slider.getSliderImage())) {
                continue;
            }
            heroUrls.add(slider.getSliderImage());
        }
        ImageLoader.prefetchAllBanners(heroUrls, heroLimit);

        ArrayList<String> posterUrls = new ArrayList<>();
        int sectionCount = 0;
        for (ItemHome home : homeList) {
            if (home == null || home.getItemHomeContents() == null) {
                continue;
            }
            int itemLimit = Math.min(2, home.getItemHomeContents().size());
            for (int i = 0; i < itemLimit; i++) {
                ItemHomeContent content = home.getItemHomeContents().get(i);
                if (content == null || TextUtils.isEmpty(content.getVideoImage())) {
                    continue;
                }
                posterUrls.add(content.getVideoImage());
            }
            // Every section with a content list counts toward the three, even one that added no
            // URL because its images were empty.
            sectionCount++;
            if (sectionCount >= 3) {
                break;
            }
        }
        ImageLoader.prefetchAll(posterUrls, ImageLoader.getSafePrefetchLimit(6));
    }

    /**
     * Delays the prefetch 350 ms behind the first bind. The prefetch checks isAdded itself, since
     * the view may be gone by then.
     */
    private void scheduleHomeImagePrefetch() {
        if (nestedScrollView == null) {
            return;
        }
        nestedScrollView.postDelayed(this::prefetchHeroAndSectionImages, 350);
    }

    /**
     * Creates count square dots sized by the home_indicator_size dimen with 4dp side margins, all
     * starting inactive. A count of 0 or less leaves the row empty.
     */
    private void setupSliderIndicators(int count) {
        llSliderIndicator.removeAllViews();
        indicatorViews.clear();
        if (count <= 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            View indicatorView = new View(requireContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.home_indicator_size),
                    (int) getResources().getDimension(R.dimen.home_indicator_size));
            params.setMargins(dp(4), 0, dp(4), 0);
            indicatorView.setLayoutParams(params);
            indicatorView.setBackgroundResource(R.drawable.bg_home_indicator_inactive);
            llSliderIndicator.addView(indicatorView);
            indicatorViews.add(indicatorView);
        }
    }

    /**
     * Activates the dot at position % dotCount. With 8 slides and 6 dots, slide index 6 lights dot
     * 0. Inactive dots stay at 0.85 alpha.
     */
    private void updateSliderIndicator(int position, boolean animate) {
        if (indicatorViews.isEmpty()) {
            return;
        }

        int selectedPosition = position % indicatorViews.size();
        for (int i = 0; i < indicatorViews.size(); i++) {
            View indicatorView = indicatorViews.get(i);
            boolean isActive = i == selectedPosition;
            indicatorView.setBackgroundResource(isActive
                    ? R.drawable.bg_home_indicator_active
                    : R.drawable.bg_home_indicator_inactive);
            float targetAlpha = isActive ? 1f : 0.85f;
            if (animate) {
                indicatorView.animate().alpha(targetAlpha).setDuration(180).start();
            } else {
                indicatorView.setAlpha(targetAlpha);
            }
        }
    }

    /**
     * Fills the hero texts from one slide. The position is clamped to the list range, so a stale
     * pager index past the end shows the last slide.
     */
    private void bindHeroContent(int position) {
        if (sliderList.isEmpty() || tvHeroTitle == null) {
            return;
        }
        int safePosition = Math.max(0, Math.min(position, sliderList.size() - 1));
        ItemSlider itemSlider = sliderList.get(safePosition);

        // An empty title falls back to the app name, and an empty rating falls back to the default
        // rating string.
        tvHeroTitle.setText(TextUtils.isEmpty(itemSlider.getSliderTitle())
                ? getString(R.string.app_name)
                : itemSlider.getSliderTitle());

        String rating = itemSlider.getSliderRating();
        tvHeroRating.setText(TextUtils.isEmpty(rating)
                ? getString(R.string.home_rating_default)
                : rating);

        String year = itemSlider.getSliderYear();
        // Empty year and meta collapse with GONE, so the remaining hero texts close up.
        tvHeroYear.setText(year);
        tvHeroYear.setVisibility(TextUtils.isEmpty(year) ? View.GONE : View.VISIBLE);

        String meta = itemSlider.getSliderMeta();
        tvHeroMeta.setText(meta);
        tvHeroMeta.setVisibility(TextUtils.isEmpty(meta) ? View.GONE : View.VISIBLE);

        String description = sanitizeSynopsis(itemSlider.getSliderDescription());
        // An empty description uses INVISIBLE, so the hero keeps its space, and asks for the
        // details that may supply it. The deduplicating keys make repeated binds cheap.
        if (TextUtils.isEmpty(description)) {
            tvHeroDescription.setText("");
            tvHeroDescription.setVisibility(View.INVISIBLE);
            requestSliderHydration(itemSlider);
        } else {
            tvHeroDescription.setVisibility(View.VISIBLE);
            tvHeroDescription.setText(description);
        }
    }

    /**
     * Requests details for each non-null slide whose cleaned description is empty.
     */
    private void hydrateMissingSliderContent() {
        for (ItemSlider slider : sliderList) {
            if (slider == null) {
                continue;
            }
            if (TextUtils.isEmpty(sanitizeSynopsis(slider.getSliderDescription()))) {
                requestSliderHydration(slider);
            }
        }
    }

    // Fetches the details of a slider entry to fill in missing description, rating, year and meta
    private void requestSliderHydration(ItemSlider itemSlider) {
        if (itemSlider == null) {
            return;
        }

        String normalizedType = normalizeVideoType(itemSlider.getSliderType());
        String postId = safeValue(itemSlider.getId());
        if (TextUtils.isEmpty(postId)) {
            return;
        }

        // Example key: a show with post id 42 gives "Shows_42". The key blocks a second request
        // while one is pending or after one has succeeded.
        String cacheKey = normalizedType + "_" + postId;
        if (pendingSliderHydrationKeys.contains(cacheKey) || loadedSliderHydrationKeys.contains(cacheKey)) {
            return;
        }

        pendingSliderHydrationKeys.add(cacheKey);

        String detailsUrl;
        String detailsKey;
        // Picks the details endpoint and id parameter by slide type. Anything else, including an
        // unknown type, falls back to the movie endpoint.
        switch (normalizedType) {
            case "Shows":
                detailsUrl = Constant.SHOW_DETAILS_URL;
                detailsKey = "show_id";
                break;
            case "Sports":
                detailsUrl = Constant.SPORT_DETAILS_URL;
                detailsKey = "sport_id";
                break;
            case "LiveTV":
                detailsUrl = Constant.TV_DETAILS_URL;
                detailsKey = "tv_id";
                break;
            case "Movie":
            default:
                detailsUrl = Constant.MOVIE_DETAILS_URL;
                detailsKey = "movie_id";
                break;
        }

        // Same request format as the home call, with the type-specific id added before Base64
        // encoding.
        AsyncHttpClient client = HttpClientProvider.newClient();

        RequestParams params = new RequestParams();
        API api = new API();
        JsonObject jsObj = (JsonObject) new Gson().toJsonTree(api);
        jsObj.addProperty(detailsKey, postId);
        jsObj.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getSavedUserId() : "");
        params.put("data", API.toBase64(jsObj.toString()));

        client.post(detailsUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The key counts as loaded once the server replied, even if the body turns out
                // unusable, so that slide is not requested again. Only onFailure clears the key
                // alone, allowing a later bind to retry.
                pendingSliderHydrationKeys.remove(cacheKey);
                loadedSliderHydrationKeys.add(cacheKey);

                if (responseBody == null || !isAdded() || getContext() == null) {
                    return;
                }

                try {
                    JSONObject response = new JSONObject(new String(responseBody));
                    JSONObject detailObject = extractPayloadObject(response);
                    // A detail object that carries a "status" key is not applied to the slide.
                    if (detailObject == null || detailObject.has("status")) {
                        return;
                    }

                    applySliderHydrationFromDetails(itemSlider, normalizedType, detailObject);
                    // The hero is rebound only when the visible page shows the same post and type.
                    // Other slides pick up their new text when onPageSelected binds them.
                    if (isAdded() && viewPager != null) {
                        int currentPosition = Math.max(0, Math.min(viewPager.getCurrentItem(), sliderList.size() - 1));
                        ItemSlider currentSlider = sliderList.get(currentPosition);
                        if (safeValue(currentSlider.getId()).equals(postId)
                                && normalizeVideoType(currentSlider.getSliderType()).equals(normalizedType)) {
                            bindHeroContent(currentPosition);
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pendingSliderHydrationKeys.remove(cacheKey);
            }
        });
    }

    /**
     * Same wrapper handling as the home payload: an object, or the first object of an array.
     * Unlike the home parser, it does not fall back to the root object.
     */
    private JSONObject extractPayloadObject(JSONObject response) {
        JSONObject payload = response.optJSONObject("VIDEO_STREAMING_APP");
        if (payload != null) {
            return payload;
        }
        JSONArray alternate = response.optJSONArray("VIDEO_STREAMING_APP");
        if (alternate != null && alternate.length() > 0) {
            return alternate.optJSONObject(0);
        }
        return null;
    }

    /**
     * Reads description, rating, year and meta from a details reply, with keys chosen by content
     * type, then copies only non-empty results onto the slide so fields from the home payload are
     * kept.
     */
    private void applySliderHydrationFromDetails(ItemSlider itemSlider, String normalizedType, JSONObject detailObject) {
        String description;
        String rating;
        String year;
        String meta;

        switch (normalizedType) {
            case "Shows":
                description = sanitizeSynopsis(getFirstAvailable(detailObject,
                        "show_info",
                        "description"));
                rating = resolveSliderRating(detailObject);
                year = extractYear(getFirstAvailable(detailObject,
                        "release_date",
                        "date",
                        "first_air_date",
                        "year"));
                // For shows, the season count comes from the length of season_list. Five entries
                // give the plural string with 5, one entry the single-season string.
                JSONArray seasonList = detailObject.optJSONArray("season_list");
                if (seasonList != null && seasonList.length() > 0) {
                    meta = seasonList.length() == 1
                            ? getString(R.string.home_season_single, 1)
                            : getString(R.string.home_season_plural, seasonList.length());
                } else {
                    // Without a season list, show meta falls back to the same rules as the home
                    // slider, using the year just extracted.
                    meta = resolveSliderMeta(detailObject, normalizedType, year);
                }
                break;
            case "Sports":
                description = sanitizeSynopsis(getFirstAvailable(detailObject,
                        "description"));
                rating = resolveSliderRating(detailObject);
                year = extractYear(getFirstAvailable(detailObject,
                        "date",
                        "release_date"));
                meta = getFirstAvailable(detailObject,
                        "sport_duration",
                        "category_name");
                break;
            case "LiveTV":
                description = sanitizeSynopsis(getFirstAvailable(detailObject,
                        "description"));
                rating = resolveSliderRating(detailObject);
                year = extractYear(getFirstAvailable(detailObject,
                        "release_date",
                        "date",
                        "year"));
                meta = getFirstAvailable(detailObject,
                        "category_name");
                break;
            case "Movie":
            default:
                description = sanitizeSynopsis(getFirstAvailable(detailObject,
                        "description",
                        "overview"));
                rating = resolveSliderRating(detailObject);
                year = extractYear(getFirstAvailable(detailObject,
                        "release_date",
                        "year"));
                meta = getFirstAvailable(detailObject,
                        "movie_duration",
                        "duration",
                        "runtime");
                break;
        }

        if (!TextUtils.isEmpty(description)) {
            itemSlider.setSliderDescription(description);
        }
        // The default rating stands for a reply without one, so it does not overwrite either.
        if (!TextUtils.isEmpty(rating) && !rating.equals(getString(R.string.home_rating_default))) {
            itemSlider.setSliderRating(rating);
        }
        if (!TextUtils.isEmpty(year)) {
            itemSlider.setSliderYear(year);
        }
        if (!TextUtils.isEmpty(meta)) {
            itemSlider.setSliderMeta(meta);
        }
    }

    /**
     * Replaces each HTML tag with a space, collapses whitespace and trims, so "<p>Hi</p>\n there"
     * becomes "Hi there". Null or empty input gives "".
     */
    private String sanitizeSynopsis(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) {
            return "";
        }
        return rawValue
                .replaceAll("<[^>]*>", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Cancels any pending tick first, so at most one auto-slide callback is queued; a new one is
     * posted only with two or more slides while attached.
     */
    private void startAutoSlide() {
        stopAutoSlide();
        if (sliderList != null && sliderList.size() > 1 && isAdded()) {
            sliderHandler.postDelayed(sliderRunnable, 6000);
        }
    }

    /**
     * Removes pending ticks, which also breaks the runnable's self-re-posting chain.
     */
    private void stopAutoSlide() {
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    /**
     * Hides this fragment instead of replacing it, so its views and scroll position survive until
     * Back pops the entry named by the title. The activity chrome then switches from home to a
     * titled toolbar.
     */
    private void changeFragment(Fragment fragment, String title) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.hide(this);
        transaction.add(R.id.Container, fragment, title);
        transaction.addToBackStack(title);
        transaction.commit();
        MainActivity mainActivity = (MainActivity) requireActivity();
        mainActivity.setHomeChrome(false);
        mainActivity.setToolbarTitle(title);
    }


    /**
     * Returns the first value among the keys that is non-empty after trimming and does not read
     * "null" in any case. For {"a":" ","b":"null","c":"x"} and keys a, b, c, the result is "x".
     * Returns "" when none qualifies.
     */
    private String getFirstAvailable(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = json.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Skips missing, non-array and empty arrays, so a later key can supply the data. Returns null
     * when none qualifies or the object itself is null.
     */
    private JSONArray firstAvailableArray(JSONObject json, String... keys) {
        if (json == null) {
            return null;
        }
        for (String key : keys) {
            JSONArray array = json.optJSONArray(key);
            if (array != null && array.length() > 0) {
                return array;
            }
        }
        return null;
    }

    /**
     * Only checks whether any of these keys is present, whatever its value type or size, to decide
     * whether an unwrapped root holds home data.
     */
    private boolean looksLikeHomePayload(JSONObject json) {
        if (json == null) {
            return false;
        }
        return json.has("home_sections")
                || json.has("custom_sections")
                || json.has("sections")
                || json.has("slider")
                || json.has("recently_watched")
                || json.has("upcoming_movies")
                || json.has("upcoming_series");
    }

    /**
     * Maps type spellings onto four canonical names, trimmed and ignoring case, so " Series "
     * gives "Shows". Null or unrecognised values give "Movie", so switch statements on the result
     * never see null.
     */
    private String normalizeVideoType(String rawType) {
        if (rawType == null) {
            return "Movie";
        }
        switch (rawType.trim().toLowerCase()) {
            case "shows":
            case "show":
            case "series":
                return "Shows";
            case "sports":
            case "sport":
                return "Sports";
            case "livetv":
            case "live_tv":
            case "tv":
                return "LiveTV";
            case "movie":
            default:
                return "Movie";
        }
    }

    /**
     * Image keys in priority order for recent banners, from banner and video images down to
     * episode, show and movie images.
     */
    private String resolveRecentBannerImage(JSONObject objRecent) {
        return getFirstAvailable(objRecent,
                "video_banner_image",
                "video_image",
                "video_thumb_image",
                "episode_image",
                "show_image",
                "movie_image");
    }

    /**
     * The logo keys depend on the entry's own normalized video_type.
     */
    private String resolveRecentLogo(JSONObject objRecent) {
        return resolveHomeLogo(objRecent, normalizeVideoType(objRecent.optString("video_type", "")));
    }

    /**
     * Logo keys by type; all start with the same generic key. The argument must not be null,
     * because switching on a null String throws; callers pass normalized values or literals.
     */
    private String resolveHomeLogo(JSONObject objJson, String videoType) {
        switch (videoType) {
            case "Shows":
                return getFirstAvailable(objJson,
                        "tmdb_logo_url",
                        "show_logo",
                        "logo_url",
                        "video_logo");
            case "Movie":
                return getFirstAvailable(objJson,
                        "tmdb_logo_url",
                        "movie_logo",
                        "logo_url",
                        "video_logo");
            default:
                return getFirstAvailable(objJson,
                        "tmdb_logo_url",
                        "logo_url",
                        "video_logo");
        }
    }

    /**
     * Appends " T{season} Ep.{episode}" only when both numbers are positive. For example, season
     * "2" and episode "5" turn "Title" into "Title T2 Ep.5".
     */
    private String resolveRecentTitle(JSONObject objRecent) {
        String baseTitle = getFirstAvailable(objRecent,
                "show_title",
                "series_title",
                "movie_title",
                "tv_title",
                "video_title",
                "video_name",
                "title",
                "post_title");

        int seasonNumber = parseRecentNumber(objRecent, "season_number", "season_no", "season", "current_season");
        int episodeNumber = parseRecentNumber(objRecent, "episode_number", "episode_no", "episode", "current_episode");

        if (seasonNumber > 0 && episodeNumber > 0) {
            return baseTitle + " T" + seasonNumber + " Ep." + episodeNumber;
        }

        return baseTitle;
    }

    private String resolveRecentBadge(JSONObject objRecent) {
        return getFirstAvailable(objRecent,
                "content_rating",
                "video_content_rating",
                "age_rating",
                "censor_rating",
                "certification",
                "rating");
    }

    /**
     * Builds the recent card's subtitle. The duration comes from a text field or from playback
     * seconds. It is joined with an episode title (prefixed with the season when known), or else
     * with a release year or raw release value.
     */
    private String resolveRecentMeta(JSONObject objRecent) {
        String duration = getFirstAvailable(objRecent,
                "duration_text",
                "video_duration",
                "movie_duration",
                "sport_duration",
                "duration");
        if (TextUtils.isEmpty(duration)) {
            int durationSeconds = objRecent.optInt("playback_duration_seconds", 0);
            if (durationSeconds > 0) {
                duration = formatDurationLabel(durationSeconds);
            }
        }

        String episodeTitle = getFirstAvailable(objRecent,
                "episode_title",
                "episode_name",
                "current_episode_title",
                "video_episode_title");
        int seasonNumber = parseRecentNumber(objRecent, "season_number", "season_no", "season", "current_season");
        if (!TextUtils.isEmpty(episodeTitle) && seasonNumber > 0) {
            // Season 2 with episode title "Pilot" and duration "45m" gives "45m  •  T02 - Pilot".
            return appendRecentDuration(duration, String.format("T%02d - %s", seasonNumber, episodeTitle));
        }

        if (!TextUtils.isEmpty(episodeTitle)) {
            return appendRecentDuration(duration, episodeTitle);
        }

        String releaseValue = getFirstAvailable(objRecent,
                "release_year",
                "year",
                "video_year",
                "release_date",
                "video_date",
                "video_release");
        if (releaseValue.isEmpty()) {
            return duration;
        }

        // A release value containing a 19xx or 20xx year shows only that year; otherwise the raw
        // text is shown.
        Matcher yearMatcher = Pattern.compile("(19|20)\\d{2}").matcher(releaseValue);
        if (yearMatcher.find()) {
            return appendRecentDuration(duration, yearMatcher.group());
        }
        return appendRecentDuration(duration, releaseValue);
    }

    /**
     * Whole minutes, with at least 1. 5400 s gives "1h 30m", 7200 s gives "2h", 2700 s gives "45m"
     * and 30 s gives "1m".
     */
    private String formatDurationLabel(int durationSeconds) {
        if (durationSeconds <= 0) {
            return "";
        }
        int totalMinutes = Math.max(1, durationSeconds / 60);
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        if (hours > 0 && minutes > 0) {
            return hours + "h " + minutes + "m";
        }
        if (hours > 0) {
            return hours + "h";
        }
        return totalMinutes + "m";
    }

    /**
     * Joins the two parts with a spaced bullet. An empty side is left out, and two empty sides
     * give "".
     */
    private String appendRecentDuration(String duration, String suffix) {
        if (TextUtils.isEmpty(duration)) {
            return suffix == null ? "" : suffix;
        }
        if (TextUtils.isEmpty(suffix)) {
            return duration;
        }
        return duration + "  •  " + suffix;
    }

    /**
     * Same digit rule as parsePositiveInt, applied to the first non-empty key: "S03" gives 3, and
     * text without digits gives 0.
     */
    private int parseRecentNumber(JSONObject objRecent, String... keys) {
        String value = getFirstAvailable(objRecent, keys);
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        Matcher matcher = Pattern.compile("(\\d{1,3})").matcher(value);
        if (!matcher.find()) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(matcher.group(1)));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Uses the first key whose value parses as a number. It is rounded, so "42.6" gives 43, and
     * anything above 100 gives 100. Negative and non-numeric values fall through to the next key,
     * and 0 is returned when none fits.
     */
    private int resolveRecentProgress(JSONObject objRecent) {
        String[] keys = {
                "watch_progress",
                "video_progress",
                "progress_percent",
                "progress",
                "watched_percent"
        };
        for (String key : keys) {
            String rawValue = objRecent.optString(key, "").trim();
            if (rawValue.isEmpty() || "null".equalsIgnoreCase(rawValue)) {
                continue;
            }
            try {
                int parsed = (int) Math.round(Double.parseDouble(rawValue));
                if (parsed >= 0 && parsed <= 100) {
                    return parsed;
                }
                if (parsed > 100) {
                    return 100;
                }
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Builds the key passed to getPlaybackProgressPercent. For shows, an episode id gives
     * "show_ep_<id>" and otherwise "show_<id>"; other types give "sport_", "tv_" or "movie_" plus
     * the trimmed video id.
     */
    private String buildRecentPlaybackKey(ItemHomeContent itemHomeContent) {
        if (itemHomeContent == null) {
            return "";
        }
        switch (itemHomeContent.getVideoType() == null ? "" : itemHomeContent.getVideoType()) {
            case "Shows":
                if (itemHomeContent.getEpisodeId() != null && !itemHomeContent.getEpisodeId().trim().isEmpty()) {
                    return "show_ep_" + itemHomeContent.getEpisodeId().trim();
                }
                return "show_" + safeValue(itemHomeContent.getVideoId());
            case "Sports":
                return "sport_" + safeValue(itemHomeContent.getVideoId());
            case "LiveTV":
                return "tv_" + safeValue(itemHomeContent.getVideoId());
            case "Movie":
            default:
                return "movie_" + safeValue(itemHomeContent.getVideoId());
        }
    }

    /**
     * Null becomes "" and other values are trimmed, so comparisons and concatenations never see
     * null.
     */
    private String safeValue(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Tries the generic order keys, then the caller's extra keys, and parses the first run of up
     * to four digits. "order 7" gives 7 and "12345" gives 1234. The default applies when no key
     * holds a digit.
     */
    private int parseDisplayOrder(JSONObject objJson, int defaultValue, String... fallbackKeys) {
        ArrayList<String> keys = new ArrayList<>();
        keys.add("display_order");
        keys.add("home_order");
        keys.add("section_order");
        keys.add("sort_order");
        keys.add("position");
        keys.add("home_position");
        if (fallbackKeys != null) {
            Collections.addAll(keys, fallbackKeys);
        }

        for (String key : keys) {
            String rawValue = getFirstAvailable(objJson, key);
            if (TextUtils.isEmpty(rawValue)) {
                continue;
            }
            Matcher matcher = Pattern.compile("(\\d{1,4})").matcher(rawValue);
            if (!matcher.find()) {
                continue;
            }
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (Exception ignored) {
            }
        }
        return defaultValue;
    }

    /**
     * Any style text containing "banner", "landscape" or "horizontal", ignoring case, gives banner
     * cards. Any other non-empty text gives poster, and no style text keeps the default passed in.
     */
    private String resolveCardStyle(JSONObject objJson, String defaultStyle) {
        String styleValue = getFirstAvailable(objJson,
                "card_style",
                "image_type",
                "section_image_type",
                "home_image_type",
                "display_image",
                "thumbnail_type");
        if (TextUtils.isEmpty(styleValue)) {
            return defaultStyle;
        }
        String normalized = styleValue.trim().toLowerCase();
        if (normalized.contains("banner") || normalized.contains("landscape") || normalized.contains("horizontal")) {
            return "banner";
        }
        return "poster";
    }

    /**
     * For shows and movies, banner cards try wide image keys first and poster cards try poster
     * keys first. Sports and live TV use one key order whatever the style.
     */
    private String resolveHomeSectionImage(JSONObject objJson, String videoType, String cardStyle) {
        boolean bannerStyle = "banner".equalsIgnoreCase(cardStyle);
        switch (videoType) {
            case "Shows":
                return bannerStyle
                        ? getFirstAvailable(objJson,
                        "show_image",
                        "banner_image",
                        "video_image",
                        "show_poster",
                        "season_poster",
                        "video_poster",
                        "poster")
                        : getFirstAvailable(objJson,
                        "show_poster",
                        "season_poster",
                        "video_poster",
                        "poster",
                        "show_image",
                        "video_image");
            case "Movie":
                return bannerStyle
                        ? getFirstAvailable(objJson,
                        "movie_image",
                        "movie_banner",
                        "banner_image",
                        "video_image",
                        "movie_poster",
                        "video_poster",
                        "poster")
                        : getFirstAvailable(objJson,
                        "movie_poster",
                        "video_poster",
                        "poster",
                        "movie_image",
                        "video_image");
            case "Sports":
                return getFirstAvailable(objJson,
                        "sport_image",
                        "sport_poster",
                        "video_poster",
                        "video_image");
            case "LiveTV":
                return getFirstAvailable(objJson,
                        "tv_logo",
                        "tv_poster",
                        "tv_image",
                        "video_image");
            default:
                return getFirstAvailable(objJson,
                        bannerStyle ? "video_image" : "video_poster",
                        "video_image",
                        "video_poster");
        }
    }

    /**
     * Uses an explicit id or slug first. Otherwise the trimmed title, with each run of other
     * characters replaced by "_", is joined with the index: "Top Picks!" at index 3 gives
     * "home_section_Top_Picks__3".
     */
    private String resolveHomeSectionId(JSONObject objJson, int fallbackIndex, String title) {
        String id = getFirstAvailable(objJson,
                "home_id",
                "section_id",
                "id",
                "home_section_id",
                "section_slug",
                "slug");
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        String safeTitle = safeValue(title).replaceAll("[^A-Za-z0-9_]+", "_");
        if (!TextUtils.isEmpty(safeTitle)) {
            return "home_section_" + safeTitle + "_" + fallbackIndex;
        }
        return "home_section_" + fallbackIndex;
    }

    /**
     * Badge keys in priority order; returns "" when the item has none.
     */
    private String resolveHomeSectionBadge(JSONObject objJson) {
        return getFirstAvailable(objJson,
                "content_rating",
                "video_content_rating",
                "age_rating",
                "certification",
                "rating");
    }

    /**
     * The release year is preferred. For shows without a year, the season count is used; otherwise
     * the result is "".
     */
    private String resolveHomeSectionMeta(JSONObject objJson, String videoType) {
        String year = extractYear(getFirstAvailable(objJson,
                "release_date",
                "release_year",
                "year",
                "first_air_date",
                "video_date"));
        if (!TextUtils.isEmpty(year)) {
            return year;
        }

        if ("Shows".equals(videoType)) {
            int seasons = parsePositiveInt(getFirstAvailable(objJson,
                    "total_seasons",
                    "season_count",
                    "seasons",
                    "number_of_seasons"));
            if (seasons > 0) {
                return seasons == 1
                        ? getString(R.string.home_season_single, seasons)
                        : getString(R.string.home_season_plural, seasons);
            }
        }
        return "";
    }

    /**
     * Converts dp to pixels with the screen density, rounded. At density 2.75, dp(10) gives 28.
     * When detached, the raw value is returned unchanged.
     */
    private int dp(int value) {
        if (!isAdded()) {
            return value;
        }
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

}
