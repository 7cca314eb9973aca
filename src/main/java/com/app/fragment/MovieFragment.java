/*
 * Builds the movies screen: it posts one request for the newest movies, parses the reply into
 * movie items and optional server-defined sections, then fills a top-ten carousel plus either the
 * section list or two poster grids. Every parsed movie is kept in allMovieList and the filtered
 * view in movieList, and distributeMovieSections splits that view into top10List, forYouList and
 * featuredList before bindAdapters attaches the adapters. A horizontal row of filter pills is
 * built first from configured submenu items and rebuilt from the parsed sections; a tap either
 * filters the movies, opens a genre catalog or scrolls to a section. Scrolling turns into a
 * progress value from 0 to 1 that fades the top navigation and is passed to the host's bottom bar.
 */
package com.app.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.GenreShortcutAdapter;
import com.app.adapter.HomeAdapter;
import com.app.adapter.MoviePosterAdapter;
import com.app.adapter.MovieTop10Adapter;
import com.app.item.CatalogSubmenuItem;
import com.app.item.ItemHome;
import com.app.item.ItemHomeContent;
import com.app.item.ItemMovie;
import com.app.truefutv.GenreCatalogActivity;
import com.app.truefutv.MainActivity;
import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.NotificationHistoryActivity;
import com.app.truefutv.R;
import com.app.truefutv.WatchList;
import com.app.util.API;
import com.app.util.CatalogSliderSupport;
import com.app.util.Constant;
import com.app.util.HttpClientProvider;
import com.app.util.ImageLoader;
import com.app.util.NetworkUtils;
import com.app.util.TopNavigationComponent;
import com.app.util.WatchListClickListener;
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
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View fields are set in onCreateView, and the data lists are final and cleared in place rather
 * than replaced, so an adapter built once over a list (the section and genre adapters) keeps
 * seeing the current contents after a reload.
 */
public class MovieFragment extends Fragment {

    private MyApplication myApplication;

    private NestedScrollView nestedScrollMovies;
    private RecyclerView rvTop10;
    private RecyclerView rvForYou;
    private RecyclerView rvFeatured;
    private LinearLayout llCategoryFilter;
    private HorizontalScrollView hsCategoryFilter;
    private RecyclerView rvMovieSections;
    private RecyclerView rvGenreShortcuts;
    private TextView tvTop10SectionTitle;
    private TextView tvForYouSectionTitle;
    private TextView tvFeaturedSectionTitle;
    private ProgressBar progressBar;
    private LinearLayout lytNotFound;
    private View lytSlider;
    private TopNavigationComponent topNavigation;
    private CatalogSliderSupport sliderSupport;

    /**
     * Filtered subset of allMovieList; distributeMovieSections reads it and bindAdapters treats it
     * being empty as the not-found case.
     */
    private final ArrayList<ItemMovie> movieList = new ArrayList<>();
    /**
     * Every parsed movie in reply order; the top10 filter type uses positions in this list, so its
     * order must stay as received.
     */
    private final ArrayList<ItemMovie> allMovieList = new ArrayList<>();
    private final ArrayList<ItemMovie> top10List = new ArrayList<>();
    /**
     * Up to ten movies from a dedicated top-ten array; when non-empty they replace the first ten
     * of movieList in the carousel and are left out of the grids.
     */
    private final ArrayList<ItemMovie> configuredTop10Items = new ArrayList<>();
    private final ArrayList<ItemMovie> forYouList = new ArrayList<>();
    private final ArrayList<ItemMovie> featuredList = new ArrayList<>();
    /**
     * Parsed sections sorted by display order; this same instance is given to HomeAdapter once, so
     * it must only be cleared and refilled.
     */
    private final ArrayList<ItemHome> movieSections = new ArrayList<>();

    private MovieTop10Adapter top10Adapter;
    private MoviePosterAdapter forYouAdapter;
    private MoviePosterAdapter featuredAdapter;
    private HomeAdapter movieSectionsAdapter;
    private GenreShortcutAdapter genreShortcutAdapter;
    /**
     * Scroll distance in pixels over which the chrome fades; it starts at 1 so the division in
     * updateNavigationChrome is never by zero before the hero is measured, though any scroll then
     * gives full progress.
     */
    private int heroFadeRangePx = 1;
    /**
     * Configured submenu items that are not genre shortcuts; rebuildMovieFilters starts from a
     * copy of this list and appends section pills.
     */
    private final ArrayList<CatalogSubmenuItem> configuredCategoryFilters = new ArrayList<>();
    /**
     * Reassigned rather than mutated; its order must match the child order of llCategoryFilter,
     * which refreshFilterSelection relies on to pair pills with filters.
     */
    private ArrayList<CatalogSubmenuItem> categoryFilters = new ArrayList<>();
    private final ArrayList<CatalogSubmenuItem> genreShortcuts = new ArrayList<>();

    /**
     * Compared with equals against the entries of categoryFilters; populateFilterRow picks the
     * first entry when this is still null.
     */
    private CatalogSubmenuItem activeCategoryFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_movie_premium, container, false);

        myApplication = MyApplication.getInstance();

        nestedScrollMovies = root.findViewById(R.id.nestedScrollMovies);
        rvTop10 = root.findViewById(R.id.rvTop10);
        rvForYou = root.findViewById(R.id.rvForYou);
        rvFeatured = root.findViewById(R.id.rvFeatured);
        rvMovieSections = root.findViewById(R.id.rvMovieSections);
        progressBar = root.findViewById(R.id.progressBar);
        lytNotFound = root.findViewById(R.id.lyt_not_found);
        lytSlider = root.findViewById(R.id.lytSlider);
        llCategoryFilter = root.findViewById(R.id.llCategoryFilter);
        hsCategoryFilter = root.findViewById(R.id.hsCategoryFilter);
        rvGenreShortcuts = root.findViewById(R.id.rvGenreShortcuts);
        tvTop10SectionTitle = root.findViewById(R.id.tvTop10SectionTitle);
        tvForYouSectionTitle = root.findViewById(R.id.tvForYouSectionTitle);
        tvFeaturedSectionTitle = root.findViewById(R.id.tvFeaturedSectionTitle);

        topNavigation = new TopNavigationComponent(root.findViewById(R.id.topNavigationContainer));
        sliderSupport = new CatalogSliderSupport(this, root);

        // Order matters: the strip's layout manager must exist before setupFilterRow binds the
        // genre strip, and the lists need layout managers before any reply binds adapters.
        setupTopNavigation();
        applyTopInset();
        applyBottomContentInset();
        setupMovieLists();
        setupGenreShortcutStrip();
        setupFilterRow();
        setupScrollChrome();

        if (lytSlider != null) {
            // The fade range depends on the hero height, which is only known after layout.
            lytSlider.post(() -> {
                int heroHeight = lytSlider.getHeight();
                if (heroHeight > 0) {
                    // Range is the hero height minus 110dp but never below 240dp; at density 2 a
                    // 900px hero gives max(900 - 220, 480) = 680, while a 600px hero gives
                    // max(380, 480) = 480.
                    heroFadeRangePx = Math.max(heroHeight - dp(110), dp(240));
                } else {
                    // An unmeasured hero falls back to a fixed 320dp range.
                    heroFadeRangePx = dp(320);
                }
                // Reapplies the chrome for the current scroll offset so the new range takes effect
                // without waiting for a scroll event.
                updateNavigationChrome(nestedScrollMovies != null ? nestedScrollMovies.getScrollY() : 0);
            });
        }

        // Offline, only the toast and not-found layout are shown; nothing here retries the request
        // later.
        if (NetworkUtils.isConnected(getActivity())) {
            getMovies();
        } else {
            Toast.makeText(getActivity(), getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
            lytNotFound.setVisibility(View.VISIBLE);
        }

        return root;
    }

    /**
     * Nested scrolling is turned off on every list because the outer NestedScrollView does the
     * vertical scrolling, and null item animators keep whole-list rebinds from animating.
     */
    private void setupMovieLists() {
        // Two-column grid for the for-you posters; the featured grid below uses the same shape.
        GridLayoutManager forYouLayoutManager = new GridLayoutManager(getContext(), 2);

        rvTop10.setHasFixedSize(true);
        rvTop10.setNestedScrollingEnabled(false);
        rvTop10.setItemViewCacheSize(10);
        rvTop10.setItemAnimator(null);
        rvTop10.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        rvForYou.setHasFixedSize(true);
        rvForYou.setNestedScrollingEnabled(false);
        rvForYou.setItemViewCacheSize(12);
        rvForYou.setItemAnimator(null);
        forYouLayoutManager.setInitialPrefetchItemCount(4);
        rvForYou.setLayoutManager(forYouLayoutManager);

        GridLayoutManager featuredLayoutManager = new GridLayoutManager(getContext(), 2);

        rvFeatured.setHasFixedSize(true);
        rvFeatured.setNestedScrollingEnabled(false);
        rvFeatured.setItemViewCacheSize(12);
        rvFeatured.setItemAnimator(null);
        featuredLayoutManager.setInitialPrefetchItemCount(4);
        rvFeatured.setLayoutManager(featuredLayoutManager);

        rvMovieSections.setHasFixedSize(true);
        rvMovieSections.setNestedScrollingEnabled(false);
        rvMovieSections.setItemViewCacheSize(8);
        rvMovieSections.setItemAnimator(null);
        // Vertical list of server sections; each row is rendered by HomeAdapter.
        rvMovieSections.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Splits the configured movie submenu into genre shortcuts for the strip and category pills
     * for the row, skipping null entries; when no pill items remain, the three default filters are
     * used instead.
     */
    private void setupFilterRow() {
        ArrayList<CatalogSubmenuItem> configured = myApplication.getCatalogSubmenuItems("movies");
        configuredCategoryFilters.clear();
        categoryFilters = new ArrayList<>();
        genreShortcuts.clear();

        for (CatalogSubmenuItem item : configured) {
            if (item == null) {
                continue;
            }
            if (item.isGenreShortcut()) {
                genreShortcuts.add(item);
            } else {
                configuredCategoryFilters.add(item);
            }
        }
        if (configuredCategoryFilters.isEmpty()) {
            categoryFilters = createDefaultMovieFilters();
        } else {
            categoryFilters = new ArrayList<>(configuredCategoryFilters);
        }
        // The pill row and strip are built now from configuration alone; rebuildMovieFilters
        // redraws the row once the reply adds sections.
        populateFilterRow();
        bindGenreShortcutStrip();
    }

    private void setupGenreShortcutStrip() {
        if (rvGenreShortcuts == null) {
            return;
        }
        rvGenreShortcuts.setHasFixedSize(true);
        rvGenreShortcuts.setNestedScrollingEnabled(false);
        rvGenreShortcuts.setItemViewCacheSize(8);
        rvGenreShortcuts.setItemAnimator(null);
        rvGenreShortcuts.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL,
                false));
    }

    /**
     * Hides and detaches the strip when there are no shortcuts; otherwise reuses the adapter,
     * which was built over genreShortcuts, so clearing and refilling that list plus
     * notifyDataSetChanged is enough to refresh it.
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
            // requireContext throws if the fragment is detached; this runs from onCreateView,
            // where a context is present.
            genreShortcutAdapter = new GenreShortcutAdapter(requireContext(), genreShortcuts);
            rvGenreShortcuts.setAdapter(genreShortcutAdapter);
            genreShortcutAdapter.setOnShortcutClickListener(this::openGenreShortcut);
        } else {
            rvGenreShortcuts.setAdapter(genreShortcutAdapter);
            genreShortcutAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only items flagged as genre shortcuts open the catalog, passing their content type, genre id
     * and label as extras.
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
     * After a reply, builds the pill list from the configured pills plus, when sections exist, a
     * top-ten pill and one pill per section with both a title and an id, all typed page_section so
     * a tap scrolls. For example, no configured pills and sections Action (id a1) and Drama (id
     * d2) give Top 10, Action, Drama. With no sections and no configured pills, the defaults are
     * used.
     */
    private void rebuildMovieFilters() {
        ArrayList<CatalogSubmenuItem> nextFilters = new ArrayList<>(configuredCategoryFilters);
        if (!movieSections.isEmpty()) {
            nextFilters.add(new CatalogSubmenuItem(getString(R.string.movies_top10_title), "page_section", "top10"));
            for (ItemHome section : movieSections) {
                if (section != null && !TextUtils.isEmpty(section.getHomeTitle()) && !TextUtils.isEmpty(section.getHomeId())) {
                    nextFilters.add(new CatalogSubmenuItem(section.getHomeTitle(), "page_section", section.getHomeId()));
                }
            }
        } else if (nextFilters.isEmpty()) {
            nextFilters = createDefaultMovieFilters();
        }
        categoryFilters = nextFilters;
        // The previous selection is kept only if some new pill has the same trimmed value;
        // otherwise the first pill becomes active, or none when the list is empty.
        if (activeCategoryFilter == null || !containsFilterValue(activeCategoryFilter.getValue())) {
            activeCategoryFilter = categoryFilters.isEmpty() ? null : categoryFilters.get(0);
        }
        populateFilterRow();
    }

    /**
     * Compares trimmed values case-sensitively, with null treated as blank; an empty or null
     * filter list matches nothing.
     */
    private boolean containsFilterValue(String value) {
        if (categoryFilters == null || categoryFilters.isEmpty()) {
            return false;
        }
        for (CatalogSubmenuItem item : categoryFilters) {
            if (item != null && safeValue(item.getValue()).equals(safeValue(value))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds every pill from categoryFilters; the isAdded check stops createFilterPill's
     * requireContext from throwing when this runs after detachment.
     */
    private void populateFilterRow() {
        if (llCategoryFilter == null || !isAdded()) {
            return;
        }
        llCategoryFilter.removeAllViews();
        if (hsCategoryFilter != null) {
            // The whole scroll row is hidden rather than left as an empty strip when there are no
            // filters.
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
            // Only the first pill is created without a start margin, so spacing appears between
            // pills and not before the first.
            TextView pill = createFilterPill(item, i == 0);
            llCategoryFilter.addView(pill);
            bindFilterState(pill, item.equals(activeCategoryFilter));
        }
    }

    /**
     * A tap first tries the genre route, which opens a catalog and leaves the current selection
     * untouched; otherwise the pill becomes active, the row restyles, and the content either
     * scrolls to a section or is filtered.
     */
    private TextView createFilterPill(CatalogSubmenuItem item, boolean first) {
        TextView pill = new TextView(requireContext());
        pill.setText(item.getLabel());
        pill.setTextSize(16f);
        pill.setOnClickListener(v -> {
            if (handleGenreFilterRoute(item)) {
                return;
            }
            activeCategoryFilter = item;
            refreshFilterSelection();
            if (hsCategoryFilter != null) {
                // Scrolls the row so the tapped pill sits 18dp from its left edge; at density 2 a
                // pill at left 300px scrolls to 264, and pills nearer than 36px clamp to 0.
                hsCategoryFilter.smoothScrollTo(Math.max(0, pill.getLeft() - dp(18)), 0);
            }
            if (!handlePageSectionRoute(item)) {
                applyMovieFilter(item, true);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        if (!first) {
            params.setMarginStart(dp(24));
        }
        pill.setLayoutParams(params);
        return pill;
    }

    /**
     * Returns true when it consumed the tap by opening the genre catalog, so the caller skips
     * selection and filtering.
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
     * Restyles existing pills without recreating them; child i is paired with categoryFilters
     * entry i, which holds because populateFilterRow adds one pill per filter in order, and the
     * size check skips any child without a matching filter.
     */
    private void refreshFilterSelection() {
        if (llCategoryFilter == null) {
            return;
        }
        for (int i = 0; i < llCategoryFilter.getChildCount(); i++) {
            View child = llCategoryFilter.getChildAt(i);
            if (child instanceof TextView && i < categoryFilters.size()) {
                bindFilterState((TextView) child, categoryFilters.get(i).equals(activeCategoryFilter));
            }
        }
    }

    /**
     * Active pills get the filled background and 22dp horizontal padding, inactive ones white text
     * at alpha 0x99 (about 60%) and no horizontal padding, so a pill's width changes when it is
     * selected.
     */
    private void bindFilterState(TextView pill, boolean active) {
        if (active) {
            pill.setBackgroundResource(R.drawable.bg_home_filter_active);
            pill.setTextColor(Color.WHITE);
            pill.setPadding(dp(22), dp(10), dp(22), dp(10));
        } else {
            pill.setBackground(null);
            pill.setTextColor(0x99FFFFFF);
            pill.setPadding(0, dp(10), 0, dp(10));
        }
    }

    /**
     * Three fallback pills typed all, top10 and latest; matchesMovieFilter lets every movie
     * through for all and latest and only the first ten of allMovieList for top10.
     */
    private ArrayList<CatalogSubmenuItem> createDefaultMovieFilters() {
        ArrayList<CatalogSubmenuItem> filters = new ArrayList<>();
        filters.add(new CatalogSubmenuItem(getString(R.string.home_filter_featured), "all", ""));
        filters.add(new CatalogSubmenuItem(getString(R.string.movies_top10_title), "top10", "top10"));
        filters.add(new CatalogSubmenuItem(getString(R.string.movies_for_you), "latest", "latest"));
        return filters;
    }

    /**
     * Refills movieList from allMovieList; a null filter or an empty source copies everything.
     * onSuccess passes refreshRows false because it distributes and binds itself afterwards.
     */
    private void applyMovieFilter(CatalogSubmenuItem filter, boolean refreshRows) {
        movieList.clear();
        if (filter == null || allMovieList.isEmpty()) {
            movieList.addAll(allMovieList);
        } else {
            for (ItemMovie movie : allMovieList) {
                if (matchesMovieFilter(movie, filter)) {
                    movieList.add(movie);
                }
            }
        }
        if (refreshRows) {
            distributeMovieSections();
            bindAdapters();
        }
    }

    /**
     * Decides by filter type: all, latest, page_section and unknown types pass every movie;
     * premium keeps paid ones; top10 keeps movies whose indexOf position in allMovieList is below
     * 10, so with 25 movies index 9 passes and index 10 does not; keyword and section_title match
     * the value as a substring of name, description or date.
     */
    private boolean matchesMovieFilter(ItemMovie movie, CatalogSubmenuItem filter) {
        if (movie == null || filter == null) {
            return true;
        }
        String filterType = filter.getType();
        // The value is trimmed and lowercased with the default locale; a null value becomes blank.
        String needle = filter.getValue() == null ? "" : filter.getValue().trim().toLowerCase();

        if ("all".equals(filterType) || "latest".equals(filterType)) {
            return true;
        } else if ("premium".equals(filterType)) {
            return movie.isPremium();
        } else if ("top10".equals(filterType)) {
            int indexInLatest = allMovieList.indexOf(movie);
            return indexInLatest >= 0 && indexInLatest < 10;
        } else if ("page_section".equals(filterType)) {
            return true;
        } else if ("keyword".equals(filterType) || "section_title".equals(filterType)) {
            return containsIgnoreCase(movie.getMovieName(), needle) ||
                    containsIgnoreCase(movie.getMovieDescription(), needle) ||
                    containsIgnoreCase(movie.getMovieDate(), needle);
        }
        return true;
    }

    /**
     * A blank needle matches nothing, so a keyword pill with no value leaves movieList empty and
     * bindAdapters shows the not-found layout.
     */
    private boolean containsIgnoreCase(String value, String needle) {
        if (value == null || needle == null || needle.isEmpty()) {
            return false;
        }
        return value.toLowerCase().contains(needle.toLowerCase());
    }

    /**
     * Serializes an API object with Gson, adds filter new, Base64-encodes the JSON into the data
     * parameter and posts it with page 1 to the movies endpoint; the callbacks update the views
     * directly.
     */
    private void getMovies() {

        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        json.addProperty("filter", "new");

        params.put("data", API.toBase64(json.toString()));
        params.put("page", 1);

        client.post(Constant.MOVIES_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressBar.setVisibility(View.VISIBLE);
                nestedScrollMovies.setVisibility(View.GONE);
                lytNotFound.setVisibility(View.GONE);
                movieList.clear();
                allMovieList.clear();
                top10List.clear();
                configuredTop10Items.clear();
                forYouList.clear();
                featuredList.clear();
                movieSections.clear();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressBar.setVisibility(View.GONE);
                try {
                    // Any JSON error from here on is caught below and shows the not-found layout,
                    // possibly leaving lists partly filled.
                    JSONObject mainJson = new JSONObject(new String(responseBody));
                    // Never returns null; an unrecognized shape yields an empty array, so the loop
                    // adds nothing.
                    JSONArray arr = resolveMovieArray(mainJson);
                    if (sliderSupport != null) {
                        sliderSupport.update(mainJson, arr, "Movie");
                    }
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject objAr = arr.optJSONObject(i);
                        // Objects carrying a status key are skipped; only the remaining entries
                        // become movies.
                        if (objAr == null || objAr.has("status")) {
                            continue;
                        }
                        ItemMovie objItem = parseMovieItem(objAr);
                        movieList.add(objItem);
                    }
                    // Order matters: allMovieList is snapshotted first, sections must be parsed
                    // before rebuildMovieFilters builds pills from them, and the active filter is
                    // applied before the rows are split, prefetched and bound once.
                    allMovieList.clear();
                    allMovieList.addAll(movieList);
                    resolveConfiguredTop10Items(mainJson);
                    resolveMovieSections(mainJson);
                    rebuildMovieFilters();
                    applyMovieFilter(activeCategoryFilter, false);
                    distributeMovieSections();
                    prefetchMovieImages();
                    bindAdapters();
                } catch (Exception e) {
                    lytNotFound.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.GONE);
                lytNotFound.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Splits movieList into rows. With 25 movies and no configured top ten, the carousel takes the
     * first 10, the other 15 split into forYou max(1, 15 / 2) = 7 and featured 8. With 10 or fewer
     * movies nothing remains, so all of movieList is reused: 5 movies give forYou 2 and featured
     * 3.
     */
    private void distributeMovieSections() {
        top10List.clear();
        forYouList.clear();
        featuredList.clear();

        int total = movieList.size();
        if (!configuredTop10Items.isEmpty()) {
            // Configured items win over the list head and are capped at ten.
            top10List.addAll(configuredTop10Items.subList(0, Math.min(10, configuredTop10Items.size())));
        } else {
            int topCount = Math.min(10, total);
            for (int i = 0; i < topCount; i++) {
                top10List.add(movieList.get(i));
            }
        }

        // Movies are excluded from the grids by id, so a configured top-ten item hides the same
        // movie in movieList even though they are separate objects.
        HashSet<String> topIds = new HashSet<>();
        for (ItemMovie movie : top10List) {
            if (movie != null && movie.getMovieId() != null) {
                topIds.add(movie.getMovieId());
            }
        }

        // Split the movies not shown in the top 10 between the two grids.
        ArrayList<ItemMovie> remaining = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            ItemMovie movie = movieList.get(i);
            if (movie == null || topIds.contains(movie.getMovieId())) {
                continue;
            }
            remaining.add(movie);
        }
        if (remaining.isEmpty()) {
            remaining.addAll(movieList);
        }

        // The for-you half gets the smaller share on odd counts and at least one item; with a
        // single remaining movie featured stays empty and is filled from forYou below.
        int forYouCount = Math.max(1, remaining.size() / 2);
        for (int i = 0; i < remaining.size(); i++) {
            if (i < forYouCount) {
                forYouList.add(remaining.get(i));
            } else {
                featuredList.add(remaining.get(i));
            }
        }

        if (featuredList.isEmpty()) {
            featuredList.addAll(forYouList);
        }
    }

    /**
     * Reads at most the first ten entries of the resolved array; skipped status entries still
     * count toward that ten, and only items with a non-empty id are kept.
     */
    private void resolveConfiguredTop10Items(JSONObject rootJson) {
        configuredTop10Items.clear();
        JSONArray top10Array = resolveTop10Array(rootJson, myApplication.getMovieTop10Source());
        if (top10Array == null || top10Array.length() == 0) {
            return;
        }
        int max = Math.min(10, top10Array.length());
        for (int i = 0; i < max; i++) {
            JSONObject objAr = top10Array.optJSONObject(i);
            if (objAr == null || objAr.has("status")) {
                continue;
            }
            ItemMovie item = parseMovieItem(objAr);
            if (item != null && !item.getMovieId().isEmpty()) {
                configuredTop10Items.add(item);
            }
        }
    }

    /**
     * Looks for the first non-empty sections array under any of five keys, first at the root and
     * then inside the VIDEO_STREAMING_APP object; a section needs a non-empty content array and is
     * kept only if at least one item has both an id and an image.
     */
    private void resolveMovieSections(JSONObject rootJson) {
        movieSections.clear();

        JSONArray sectionsArray = firstAvailableArray(
                rootJson,
                "custom_sections",
                "movie_sections",
                "movies_sections",
                "sections",
                "home_sections"
        );
        JSONObject appObject = rootJson.optJSONObject("VIDEO_STREAMING_APP");
        if ((sectionsArray == null || sectionsArray.length() == 0) && appObject != null) {
            sectionsArray = firstAvailableArray(
                    appObject,
                    "custom_sections",
                    "movie_sections",
                    "movies_sections",
                    "sections",
                    "home_sections"
            );
        }
        if (sectionsArray == null || sectionsArray.length() == 0) {
            return;
        }

        for (int i = 0; i < sectionsArray.length(); i++) {
            JSONObject sectionObj = sectionsArray.optJSONObject(i);
            if (sectionObj == null) {
                continue;
            }

            JSONArray contentArray = firstAvailableArray(
                    sectionObj,
                    "section_content",
                    "home_content",
                    "items",
                    "movies",
                    "movie"
            );
            if (contentArray == null || contentArray.length() == 0) {
                continue;
            }

            ItemHome section = new ItemHome();
            String title = firstAvailable(sectionObj, "section_title", "home_title", "title", "name");
            section.setHomeId(resolveSectionId(sectionObj, i, title));
            section.setHomeTitle(title);
            section.setHomeType("Movie");
            // Sections without an order value get their index plus 100, so the third such section
            // gets 102 and sections with smaller explicit orders come first.
            section.setDisplayOrder(parseDisplayOrder(sectionObj, i + 100));

            // Section-level style defaults to poster, and each item may override it with its own
            // style keys.
            String defaultCardStyle = resolveCardStyle(sectionObj, "poster");
            ArrayList<ItemHomeContent> items = new ArrayList<>();
            for (int c = 0; c < contentArray.length(); c++) {
                JSONObject itemObj = contentArray.optJSONObject(c);
                if (itemObj == null) {
                    continue;
                }
                ItemHomeContent content = new ItemHomeContent();
                content.setVideoId(firstAvailable(itemObj, "video_id", "movie_id", "id"));
                content.setVideoType("Movie");
                content.setHomeType("Movie");
                content.setVideoTitle(firstAvailable(itemObj, "video_title", "movie_title", "title"));
                String itemCardStyle = resolveCardStyle(itemObj, defaultCardStyle);
                content.setCardStyle(itemCardStyle);
                content.setVideoImage(resolveSectionImage(itemObj, "Movie", itemCardStyle));
                content.setVideoLogo(resolveSectionLogo(itemObj, "Movie"));
                content.setVideoBadge(resolveSectionBadge(itemObj));
                content.setVideoMeta(resolveSectionMeta(itemObj, "Movie"));
                // An item is premium when its access value equals Paid in any letter case.
                content.setPremium("Paid".equalsIgnoreCase(firstAvailable(itemObj, "movie_access", "video_access", "movie_access")));
                if (!TextUtils.isEmpty(content.getVideoId()) && !TextUtils.isEmpty(content.getVideoImage())) {
                    items.add(content);
                }
            }

            if (!items.isEmpty()) {
                section.setItemHomeContents(items);
                movieSections.add(section);
            }
        }

        // Collections.sort is stable, so sections with equal display order keep their reply order.
        Collections.sort(movieSections, new Comparator<ItemHome>() {
            @Override
            public int compare(ItemHome left, ItemHome right) {
                int leftOrder = left != null ? left.getDisplayOrder() : Integer.MAX_VALUE;
                int rightOrder = right != null ? right.getDisplayOrder() : Integer.MAX_VALUE;
                return Integer.compare(leftOrder, rightOrder);
            }
        });
    }

    /**
     * Returns the first non-empty top-ten array found at the root, then inside
     * VIDEO_STREAMING_APP, and only then falls back to a section matched by the configured source;
     * a null app object is fine because firstAvailableArray accepts null.
     */
    private JSONArray resolveTop10Array(JSONObject rootJson, String source) {
        JSONObject appObject = rootJson.optJSONObject("VIDEO_STREAMING_APP");
        JSONArray direct = firstAvailableArray(rootJson,
                "top10_movies",
                "top_10_movies",
                "movies_top10",
                "top10_section",
                "top_10_section");
        if (direct != null && direct.length() > 0) {
            return direct;
        }

        JSONArray appDirect = firstAvailableArray(appObject,
                "top10_movies",
                "top_10_movies",
                "movies_top10",
                "top10_section",
                "top_10_section");
        if (appDirect != null && appDirect.length() > 0) {
            return appDirect;
        }

        // Without a configured source there is no section fallback.
        if (source == null || source.trim().isEmpty()) {
            return null;
        }

        // Fall back to the section whose id, slug or title matches the configured source.
        String normalizedSource = normalizeSectionToken(source);
        // This fallback checks the nested app object before the root, the reverse of
        // resolveMovieSections.
        JSONArray sectionsArray = firstAvailableArray(appObject,
                "custom_sections",
                "movie_sections",
                "movies_sections",
                "sections",
                "home_sections");
        if (sectionsArray == null) {
            sectionsArray = firstAvailableArray(rootJson,
                    "custom_sections",
                    "movie_sections",
                    "movies_sections",
                    "sections",
                    "home_sections");
        }
        if (sectionsArray == null) {
            return null;
        }

        for (int i = 0; i < sectionsArray.length(); i++) {
            JSONObject sectionObj = sectionsArray.optJSONObject(i);
            if (sectionObj == null) {
                continue;
            }
            // The token comes from the first non-empty of the id, slug and title keys, so a
            // section with an id is matched only by that id; source Top Picks normalizes to
            // top_picks and matches a section titled Top Picks only when it has no id or slug.
            String sectionToken = normalizeSectionToken(firstAvailable(sectionObj,
                    "section_id",
                    "home_id",
                    "id",
                    "section_slug",
                    "slug",
                    "home_title",
                    "section_title",
                    "title"));
            if (!normalizedSource.equals(sectionToken)) {
                continue;
            }
            JSONArray sectionContent = firstAvailableArray(sectionObj,
                    "home_content",
                    "section_content",
                    "movies",
                    "movie",
                    "movie_list",
                    "items");
            if (sectionContent != null && sectionContent.length() > 0) {
                return sectionContent;
            }
        }
        return null;
    }

    /**
     * Empty arrays are skipped so the next key is tried; a null source returns null.
     */
    private JSONArray firstAvailableArray(JSONObject source, String... keys) {
        if (source == null) {
            return null;
        }
        for (String key : keys) {
            JSONArray array = source.optJSONArray(key);
            if (array != null && array.length() > 0) {
                return array;
            }
        }
        return null;
    }

    /**
     * Lowercases, turns ampersands into and, collapses other non-alphanumeric runs into one
     * underscore and strips underscores at both ends: " Action & Adventure!" becomes
     * action_and_adventure.
     */
    private String normalizeSectionToken(String value) {
        if (value == null) {
            return "";
        }
        return value.trim()
                .toLowerCase(Locale.US)
                .replace("&", "and")
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
    }

    /**
     * Every field goes through firstAvailable, so missing keys are stored as empty strings rather
     * than null; shareMovie relies on this for the share link.
     */
    private ItemMovie parseMovieItem(JSONObject objAr) {
        ItemMovie objItem = new ItemMovie();
        objItem.setMovieId(firstAvailable(objAr, "movie_id", "id", "video_id"));
        objItem.setMovieName(firstAvailable(objAr, "movie_title", "title", "video_title"));
        objItem.setMovieImage(resolveMovieImage(objAr));
        objItem.setMovieLogo(resolveMovieLogo(objAr));
        objItem.setMovieDate(firstAvailable(objAr, "release_date", "year"));
        objItem.setMovieDuration(firstAvailable(objAr, "movie_duration", "duration", "runtime"));
        objItem.setMovieContentRating(firstAvailable(objAr, "content_rating", "tmdb_content_rating"));
        objItem.setMovieShareLink(firstAvailable(objAr, "share_url"));
        objItem.setPremium("Paid".equalsIgnoreCase(firstAvailable(objAr, "movie_access", "video_access")));
        return objItem;
    }

    /**
     * Collects up to ten carousel images, then either the first two item images of the first three
     * sections or up to eight images from each grid, and hands them all to ImageLoader.
     */
    private void prefetchMovieImages() {
        ArrayList<String> uris = new ArrayList<>();
        collectMovieImages(top10List, uris, 10);
        if (!movieSections.isEmpty()) {
            for (int i = 0; i < Math.min(3, movieSections.size()); i++) {
                ItemHome section = movieSections.get(i);
                if (section == null || section.getItemHomeContents() == null) {
                    continue;
                }
                int max = Math.min(2, section.getItemHomeContents().size());
                for (int j = 0; j < max; j++) {
                    ItemHomeContent item = section.getItemHomeContents().get(j);
                    if (item != null && !TextUtils.isEmpty(item.getVideoImage())) {
                        uris.add(item.getVideoImage());
                    }
                }
            }
        } else {
            collectMovieImages(forYouList, uris, 8);
            collectMovieImages(featuredList, uris, 8);
        }
        ImageLoader.prefetchAllPosters(uris, 24);
    }

    /**
     * The limit counts list positions, not added URIs, so a max of 8 with two blank images adds at
     * most 6.
     */
    private void collectMovieImages(ArrayList<ItemMovie> list, ArrayList<String> uris, int max) {
        int limit = Math.min(max, list.size());
        for (int i = 0; i < limit; i++) {
            if (list.get(i) != null && list.get(i).getMovieImage() != null && !list.get(i).getMovieImage().trim().isEmpty()) {
                uris.add(list.get(i).getMovieImage());
            }
        }
    }

    /**
     * An empty movieList shows the not-found layout even when sections were parsed. The carousel
     * adapter is rebuilt on each call and its listeners index the same list they display.
     */
    private void bindAdapters() {
        if (movieList.isEmpty()) {
            nestedScrollMovies.setVisibility(View.GONE);
            lytNotFound.setVisibility(View.VISIBLE);
            return;
        }
        nestedScrollMovies.setVisibility(View.VISIBLE);
        lytNotFound.setVisibility(View.GONE);

        top10Adapter = new MovieTop10Adapter(requireContext(), top10List);
        rvTop10.setAdapter(top10Adapter);
        top10Adapter.setOnItemClickListener(position -> openMovieDetails(top10List, position));
        top10Adapter.setOnOverflowClickListener((anchor, position) -> showMovieOverflow(anchor, top10List, position));

        // Section mode hides both grids and their titles; the section adapter is created once and
        // refreshed, which works because movieSections is never replaced.
        if (!movieSections.isEmpty()) {
            rvMovieSections.setVisibility(View.VISIBLE);
            tvForYouSectionTitle.setVisibility(View.GONE);
            rvForYou.setVisibility(View.GONE);
            tvFeaturedSectionTitle.setVisibility(View.GONE);
            rvFeatured.setVisibility(View.GONE);
            if (movieSectionsAdapter == null) {
                movieSectionsAdapter = new HomeAdapter(requireContext(), movieSections);
            }
            rvMovieSections.setAdapter(movieSectionsAdapter);
            movieSectionsAdapter.notifyDataSetChanged();
        } else {
            rvMovieSections.setVisibility(View.GONE);
            tvForYouSectionTitle.setVisibility(View.VISIBLE);
            rvForYou.setVisibility(View.VISIBLE);
            tvFeaturedSectionTitle.setVisibility(View.VISIBLE);
            rvFeatured.setVisibility(View.VISIBLE);

            // Grid mode builds fresh poster adapters over forYouList and featuredList on every
            // bind.
            forYouAdapter = new MoviePosterAdapter(forYouList, R.layout.row_movie_grid_item_premium, true, false);
            rvForYou.setAdapter(forYouAdapter);
            forYouAdapter.setOnItemClickListener(position -> openMovieDetails(forYouList, position));
            forYouAdapter.setOnOverflowClickListener((anchor, position) -> showMovieOverflow(anchor, forYouList, position));

            featuredAdapter = new MoviePosterAdapter(featuredList, R.layout.row_movie_grid_item_premium, false, false);
            rvFeatured.setAdapter(featuredAdapter);
            featuredAdapter.setOnItemClickListener(position -> openMovieDetails(featuredList, position));
            featuredAdapter.setOnOverflowClickListener((anchor, position) -> showMovieOverflow(anchor, featuredList, position));
        }
    }

    /**
     * The bounds check ignores positions that no longer exist after a list was refilled; only the
     * movie id is passed to the details screen.
     */
    private void openMovieDetails(ArrayList<ItemMovie> sourceList, int position) {
        if (position < 0 || position >= sourceList.size()) {
            return;
        }
        Intent intent = new Intent(getActivity(), MovieDetailsActivity.class);
        intent.putExtra("Id", sourceList.get(position).getMovieId());
        startActivity(intent);
    }

    /**
     * The movie is read at tap time, so the menu action still targets it if the list is refilled
     * while the popup is open.
     */
    private void showMovieOverflow(View anchor, ArrayList<ItemMovie> sourceList, int position) {
        if (position < 0 || position >= sourceList.size()) {
            return;
        }
        ItemMovie movie = sourceList.get(position);
        PopupMenu popupMenu = new PopupMenu(requireContext(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.menu_movie_card_actions, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> handleOverflowAction(item, movie));
        popupMenu.show();
    }

    /**
     * Returns true only for the watch-list and share items, leaving other menu ids unhandled.
     */
    private boolean handleOverflowAction(MenuItem item, ItemMovie movie) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_movie_card_watchlist) {
            addMovieToWatchList(movie);
            return true;
        }

        if (itemId == R.id.action_movie_card_share) {
            shareMovie(movie);
            return true;
        }

        return false;
    }

    /**
     * Logged-out users only get a toast; otherwise the watch-list request is sent with the movie
     * id and the Movies type.
     */
    private void addMovieToWatchList(ItemMovie movie) {
        if (!myApplication.getIsLogin()) {
            Toast.makeText(requireContext(), getString(R.string.login_first_watch_list), Toast.LENGTH_SHORT).show();
            return;
        }

        new WatchList(requireActivity()).applyWatch(false,
                movie.getMovieId(),
                "Movies",
                new WatchListClickListener() {
                    @Override
                    public void onItemClick(boolean success, String message) {
                        // The reply may come after the user left this screen, so the toast uses
                        // the application.
                        Toast.makeText(myApplication, message, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Shares the movie name plus its share link, or a deep link built from the movie id when the
     * link is empty.
     */
    private void shareMovie(ItemMovie movie) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String deepLink = "utvneo://movie/" + movie.getMovieId();
        String text = movie.getMovieName() + "\n" +
                (!movie.getMovieShareLink().isEmpty() ? movie.getMovieShareLink() : deepLink);
        intent.putExtra(Intent.EXTRA_SUBJECT, movie.getMovieName());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Accepts either an array stored directly under VIDEO_STREAMING_APP or an object there holding
     * a movies or movie array; an empty movies array is returned as is without checking movie.
     */
    private JSONArray resolveMovieArray(JSONObject root) {
        JSONArray direct = root.optJSONArray("VIDEO_STREAMING_APP");
        if (direct != null) {
            return direct;
        }

        JSONObject nestedRoot = root.optJSONObject("VIDEO_STREAMING_APP");
        if (nestedRoot == null) {
            return new JSONArray();
        }

        JSONArray nestedArray = nestedRoot.optJSONArray("movies");
        if (nestedArray == null) {
            nestedArray = nestedRoot.optJSONArray("movie");
        }
        return nestedArray != null ? nestedArray : new JSONArray();
    }

    /**
     * Poster keys are tried before plain image keys, so a movie with both uses the poster.
     */
    private String resolveMovieImage(JSONObject objAr) {
        return firstAvailable(objAr, "movie_poster", "movie_image", "video_poster", "poster", "video_image");
    }

    private String resolveMovieLogo(JSONObject objAr) {
        return firstAvailable(objAr, "tmdb_logo_url", "movie_logo", "logo_url", "video_logo");
    }

    /**
     * Movie items use the movie logo keys; other types read a shorter list.
     */
    private String resolveSectionLogo(JSONObject objAr, String type) {
        if ("Movie".equals(type)) {
            return resolveMovieLogo(objAr);
        }
        return firstAvailable(objAr, "tmdb_logo_url", "logo_url", "video_logo");
    }

    /**
     * Returns the first value that is not blank after trimming and not the text null, which
     * org.json's optString yields for JSON null; numbers come back as text, so 42 becomes "42".
     * The source object must not be null.
     */
    private String firstAvailable(JSONObject source, String... keys) {
        for (String key : keys) {
            String value = source.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Tapping the Movies tab only records it as current; other tabs ask the host to navigate. All
     * handlers do nothing unless the host is MainActivity.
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
            if (tab == TopNavigationComponent.Tab.MOVIES) {
                mainActivity.setCurrentTopTab(tab);
            } else {
                mainActivity.navigateToTopTab(tab);
            }
        });

        topNavigation.setOnNotificationClickListener(v ->
                startActivity(new Intent(requireActivity(), NotificationHistoryActivity.class)));

        topNavigation.setOnProfileClickListener(v -> {
            if (!(requireActivity() instanceof MainActivity)) {
                return;
            }
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.resetBottomBar();
            mainActivity.loadFrag(new MyAccountFragment(),
                    getString(R.string.account),
                    mainActivity.getSupportFragmentManager());
        });
    }

    /**
     * Pushes the navigation below the status bar by adding the system status-bar height to the
     * configured top padding.
     */
    private void applyTopInset() {
        if (topNavigation == null) {
            return;
        }
        int statusBarHeight = getStatusBarHeight();
        int extraTopSpacing = getResources().getDimensionPixelSize(R.dimen.home_top_padding);
        topNavigation.applyTopInset(statusBarHeight, extraTopSpacing);
    }

    /**
     * Bottom padding is the bottom-bar height plus 36dp so the last row can scroll clear of the
     * bar; the other paddings are kept.
     */
    private void applyBottomContentInset() {
        if (nestedScrollMovies == null) {
            return;
        }
        int bottomInset = getResources().getDimensionPixelSize(R.dimen.home_bottom_nav_height) + dp(36);
        nestedScrollMovies.setPadding(
                nestedScrollMovies.getPaddingLeft(),
                nestedScrollMovies.getPaddingTop(),
                nestedScrollMovies.getPaddingRight(),
                bottomInset
        );
    }

    /**
     * getIdentifier returns 0 when the system dimension is absent, in which case no status-bar
     * height is applied.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Every vertical scroll updates the chrome, but only while the host is MainActivity.
     */
    private void setupScrollChrome() {
        nestedScrollMovies.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                (v, scrollX, scrollY, oldX, oldY) -> {
                    if (!(requireActivity() instanceof MainActivity)) {
                        return;
                    }
                    updateNavigationChrome(scrollY);
                });
    }

    // Fades and slides the top navigation out as the hero scrolls away.
    private void updateNavigationChrome(int scrollOffsetPx) {
        if (!(requireActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity mainActivity = (MainActivity) requireActivity();
        float progress = Math.max(0f, Math.min(1f, scrollOffsetPx / (float) Math.max(1, heroFadeRangePx)));

        if (topNavigation != null && topNavigation.getRootView() != null) {
            View root = topNavigation.getRootView();
            // Before the bar is measured, 92dp is used as the distance to slide it away.
            float hideDistance = root.getHeight() > 0 ? root.getHeight() : dp(92);
            // Near full progress the bar becomes invisible, so it no longer takes touches.
            root.setVisibility(progress >= 0.995f ? View.INVISIBLE : View.VISIBLE);
            root.setAlpha(1f - progress);
            root.setTranslationY(-hideDistance * progress);
        }

        mainActivity.setBottomNavigationScrollProgress(progress);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.625, dp(10) is 26.25 rounded to 26.
     */
    private int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    /**
     * Returns true for every page_section pill, even when the section is not found; it returns
     * false only for non-section pills or when the top-ten views are missing, and the caller then
     * filters instead, which passes every movie for this type.
     */
    private boolean handlePageSectionRoute(CatalogSubmenuItem filter) {
        if (filter == null || !"page_section".equals(filter.getType())) {
            return false;
        }
        String value = safeValue(filter.getValue());
        if ("top10".equalsIgnoreCase(value)) {
            if (tvTop10SectionTitle == null || nestedScrollMovies == null) {
                return false;
            }
            // Posting waits for layout so getTop reports the title's real position; the scroll
            // stops 12dp above it.
            nestedScrollMovies.post(() -> nestedScrollMovies.smoothScrollTo(0,
                    Math.max(0, tvTop10SectionTitle.getTop() - dp(12))));
            return true;
        }

        scrollToMovieSection(filter.getValue());
        return true;
    }

    /**
     * Finds the section index by exact id and scrolls only if it exists, after posting so pending
     * layout completes first.
     */
    private void scrollToMovieSection(String sectionId) {
        if (TextUtils.isEmpty(sectionId) || rvMovieSections == null || nestedScrollMovies == null || movieSections.isEmpty()) {
            return;
        }
        int targetIndex = -1;
        for (int i = 0; i < movieSections.size(); i++) {
            ItemHome section = movieSections.get(i);
            if (section != null && sectionId.equals(section.getHomeId())) {
                targetIndex = i;
                break;
            }
        }
        if (targetIndex < 0) {
            return;
        }

        int finalTargetIndex = targetIndex;
        rvMovieSections.post(() -> scrollToMovieSectionPosition(finalTargetIndex, 0));
    }

    // Retries a few times while the target row has not been laid out yet.
    private void scrollToMovieSectionPosition(int targetIndex, int retryCount) {
        if (!isAdded() || rvMovieSections == null || nestedScrollMovies == null) {
            return;
        }
        RecyclerView.ViewHolder holder = rvMovieSections.findViewHolderForAdapterPosition(targetIndex);
        if (holder == null && retryCount < 3) {
            rvMovieSections.scrollToPosition(targetIndex);
            rvMovieSections.post(() -> scrollToMovieSectionPosition(targetIndex, retryCount + 1));
            return;
        }
        if (holder == null) {
            return;
        }
        int topNavOffset = topNavigation != null && topNavigation.getRootView() != null
                ? topNavigation.getRootView().getHeight()
                : 0;
        int targetScroll = rvMovieSections.getTop() + holder.itemView.getTop() - topNavOffset - dp(10);
        nestedScrollMovies.smoothScrollTo(0, Math.max(0, targetScroll));
    }

    /**
     * Takes the first key with any value and reads its first run of up to four digits, so #12a
     * gives 12, 12345 gives 1234 and -5 gives 5; a value without digits moves on to the next key,
     * and no match anywhere returns the fallback.
     */
    private int parseDisplayOrder(JSONObject json, int fallbackOrder) {
        String[] keys = new String[]{
                "display_order",
                "home_order",
                "section_order",
                "sort_order",
                "position",
                "home_position"
        };
        for (String key : keys) {
            String value = firstAvailable(json, key);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            Matcher matcher = Pattern.compile("(\\d{1,4})").matcher(value);
            if (matcher.find()) {
                try {
                    return Integer.parseInt(matcher.group(1));
                } catch (Exception ignored) {
                }
            }
        }
        return fallbackOrder;
    }

    /**
     * Only a missing style returns the fallback; any value containing banner, landscape or
     * horizontal becomes banner, and every other value becomes poster, so square gives poster.
     */
    private String resolveCardStyle(JSONObject json, String fallbackStyle) {
        String raw = firstAvailable(json,
                "card_style",
                "image_type",
                "section_image_type",
                "home_image_type",
                "display_image",
                "thumbnail_type");
        if (TextUtils.isEmpty(raw)) {
            return fallbackStyle;
        }
        String value = raw.trim().toLowerCase(Locale.US);
        if (value.contains("banner") || value.contains("landscape") || value.contains("horizontal")) {
            return "banner";
        }
        return "poster";
    }

    /**
     * Banner cards prefer wide image keys and fall back to posters; poster cards reverse that
     * preference. Non-movie types pick their first key by style.
     */
    private String resolveSectionImage(JSONObject json, String type, String cardStyle) {
        boolean banner = "banner".equalsIgnoreCase(cardStyle);
        if ("Movie".equals(type)) {
            return banner
                    ? firstAvailable(json, "movie_image", "movie_banner", "banner_image", "video_image", "movie_poster", "video_poster", "poster")
                    : firstAvailable(json, "movie_poster", "video_poster", "poster", "movie_image", "video_image");
        }
        return firstAvailable(json, banner ? "video_image" : "video_poster", "video_image", "video_poster", "poster");
    }

    /**
     * Without an id or slug, builds one from the title with non-word runs replaced by underscores
     * plus the index: Top Picks! at index 3 gives movie_section_Top_Picks__3, and a blank title
     * gives movie_section_3.
     */
    private String resolveSectionId(JSONObject json, int index, String title) {
        String id = firstAvailable(json, "home_id", "section_id", "id", "home_section_id", "section_slug", "slug");
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        String safeTitle = safeValue(title).replaceAll("[^A-Za-z0-9_]+", "_");
        return TextUtils.isEmpty(safeTitle) ? "movie_section_" + index : "movie_section_" + safeTitle + "_" + index;
    }

    /**
     * The badge is the first non-empty rating-like value, or an empty string.
     */
    private String resolveSectionBadge(JSONObject json) {
        return firstAvailable(json,
                "content_rating",
                "video_content_rating",
                "age_rating",
                "certification",
                "rating");
    }

    /**
     * A year found in the date keys wins; a season count is only used for the Shows type, so for
     * the Movie calls in this class the meta is a year or empty.
     */
    private String resolveSectionMeta(JSONObject json, String type) {
        String year = extractYear(firstAvailable(json, "release_date", "release_year", "year", "video_date"));
        if (!TextUtils.isEmpty(year)) {
            return year;
        }
        if ("Shows".equals(type)) {
            int seasons = parsePositiveInt(firstAvailable(json, "total_seasons", "season_count", "seasons", "number_of_seasons"));
            if (seasons > 0) {
                return seasons == 1
                        ? getString(R.string.home_season_single, seasons)
                        : getString(R.string.home_season_plural, seasons);
            }
        }
        return "";
    }

    /**
     * Reads the first run of up to three digits, so 12 seasons gives 12 and 1500 gives 150; no
     * digits give 0.
     */
    private int parsePositiveInt(String value) {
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
     * Returns the first four-digit 19xx or 20xx run: 2021-05-03 gives 2021, while a value without
     * one gives an empty string.
     */
    private String extractYear(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        Matcher matcher = Pattern.compile("(19|20)\\d{2}").matcher(value);
        return matcher.find() ? matcher.group() : "";
    }

    private String safeValue(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Each return restores the host's home chrome, bottom bar and Movies tab, reapplies the fade
     * for the current scroll offset and resumes the slider.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (requireActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.setHomeChrome(true);
            mainActivity.showBottomNavigation();
            mainActivity.setCurrentTopTab(TopNavigationComponent.Tab.MOVIES);
        }
        if (topNavigation != null) {
            topNavigation.setActiveTab(TopNavigationComponent.Tab.MOVIES, false);
        }
        updateNavigationChrome(nestedScrollMovies != null ? nestedScrollMovies.getScrollY() : 0);
        if (sliderSupport != null) {
            sliderSupport.onResume();
        }
    }

    /**
     * Pauses the slider while the screen is not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (sliderSupport != null) {
            sliderSupport.onPause();
        }
    }

    /**
     * The slider is released and set to null, so a reply arriving later skips the slider update
     * through the null check in onSuccess.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (sliderSupport != null) {
            sliderSupport.onDestroyView();
            sliderSupport = null;
        }
    }
}
