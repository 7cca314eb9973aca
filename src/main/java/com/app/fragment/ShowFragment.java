/*
 * Builds a series catalog screen with an auto-advancing hero slider, a genre shortcut strip, a row
 * of filter pills, and a list below them that is either a sectioned feed or a paged grid of shows.
 * onCreateView wires the views and listeners, then starts getShow. On page 1 the reply fills
 * sliderItems, showSections and allShowItems. applyShowFilter then copies the matching shows into
 * showItems, and displayData decides what to show. When the reply has sections, the feed replaces
 * the grid and the endless scroll listener is detached, so paging runs only in grid mode. Slider
 * items with no description trigger a details request per type and id, and scrolling the app bar
 * or list fades the top navigation and drives the host activity's bottom bar.
 */
package com.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.adapter.GenreShortcutAdapter;
import com.app.adapter.HomeAdapter;
import com.app.adapter.SeriesSliderAdapter;
import com.app.adapter.ShowAdapter;
import com.app.item.CatalogSubmenuItem;
import com.app.item.ItemHome;
import com.app.item.ItemHomeContent;
import com.app.item.ItemShow;
import com.app.item.ItemSlider;
import com.app.truefutv.GenreCatalogActivity;
import com.app.truefutv.MainActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.NotificationHistoryActivity;
import com.app.truefutv.R;
import com.app.truefutv.ShowDetailsActivity;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.EnchantedViewPager;
import com.app.util.EndlessRecyclerViewScrollListener;
import com.app.util.HttpClientProvider;
import com.app.util.ImageLoader;
import com.app.util.NetworkUtils;
import com.app.util.TopNavigationComponent;
import com.google.android.material.appbar.AppBarLayout;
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

public class ShowFragment extends Fragment {
    private RelativeLayout lytSlider;
    private AppBarLayout appBarSlider;
    private LinearLayout llSliderIndicator;
    private EnchantedViewPager viewPager;
    private ProgressBar progressBar;
    private LinearLayout lytNotFound;
    private LinearLayout llCategoryFilter;
    private HorizontalScrollView hsCategoryFilter;
    private RecyclerView rvGenreShortcuts;
    private RecyclerView recyclerView;
    private TextView tvCatalogHeroMeta;
    private TextView tvCatalogHeroTitle;
    private TextView tvCatalogHeroDescription;

    private ShowAdapter adapter;
    private SeriesSliderAdapter sliderAdapter;
    private HomeAdapter sectionAdapter;
    private GenreShortcutAdapter genreShortcutAdapter;
    /**
     * The shows currently listed in the grid. This list object is passed to ShowAdapter and is
     * only cleared and refilled, never reassigned, so notifyDataSetChanged on the adapter reflects
     * each new filter result.
     */
    private final ArrayList<ItemShow> showItems = new ArrayList<>();
    /**
     * Every show parsed from every page loaded since the last page-1 reply. It is the source that
     * applyShowFilter filters from, and resolveLoadMore compares its size with total_records.
     */
    private final ArrayList<ItemShow> allShowItems = new ArrayList<>();
    private final ArrayList<ItemSlider> sliderItems = new ArrayList<>();
    /**
     * Sections parsed from the page-1 reply, sorted by display order. When it is non-empty,
     * displayData shows the section feed instead of the grid.
     */
    private final ArrayList<ItemHome> showSections = new ArrayList<>();
    /**
     * Holds one dot view per slider item, in slider order, so an index here is the same as a pager
     * position.
     */
    private final ArrayList<View> indicatorViews = new ArrayList<>();
    private final Handler sliderHandler = new Handler(Looper.getMainLooper());
    /**
     * Advances the hero pager one page every 6 seconds and wraps to the start: with 3 items at
     * position 2, the next page is (2+1)%3 = 0. It re-posts itself, so only stopAutoSlide ends the
     * chain, except that the guard below returns without re-posting once the fragment is detached
     * or fewer than two items remain.
     */
    private final Runnable sliderRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded() || viewPager == null || sliderItems.size() < 2) return;
            int next = (viewPager.getCurrentItem() + 1) % sliderItems.size();
            viewPager.setCurrentItem(next, true);
            sliderHandler.postDelayed(this, 6000);
        }
    };

    /**
     * Stays true until displayShowGrid creates the first grid adapter. While it is true, requests
     * show and hide the full-screen progress state.
     */
    private boolean isFirst = true;
    /**
     * Set from resolveLoadMore after each parsed reply and forced to false on a parse error. The
     * endless scroll listener asks for another page only while it is true.
     */
    private boolean isLoadMore = false;
    /**
     * Set in onStart and cleared when the reply arrives, so scrolling cannot stack several page
     * requests at once.
     */
    private boolean isRequestRunning = false;
    private boolean isSectionFeedMode = false;
    /**
     * One-based page number sent with each request. A page-1 reply resets the slider, the sections
     * and allShowItems.
     */
    private int pageIndex = 1;
    private GridLayoutManager gridLayoutManager;
    private EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener;
    private TopNavigationComponent topNavigation;
    private CatalogSubmenuItem activeCategoryFilter;
    /**
     * Starts at 1 so the division in updateNavigationChrome never divides by zero before
     * applyHeroSliderHeight or the app bar listener set a real range.
     */
    private int heroFadeRangePx = 1;
    /**
     * Keys of the form type_id. A key sits in the pending set while its details request is running
     * and moves to the loaded set after a success. parseSliderData clears both sets.
     */
    private final HashSet<String> pendingSliderHydrationKeys = new HashSet<>();
    private final HashSet<String> loadedSliderHydrationKeys = new HashSet<>();
    /**
     * Configured submenu items that are not genre shortcuts. rebuildShowFilters starts each
     * rebuild from a copy of this list.
     */
    private final ArrayList<CatalogSubmenuItem> configuredCategoryFilters = new ArrayList<>();
    /**
     * The pill list currently shown. It is reassigned rather than mutated by setupCategoryFilters
     * and rebuildShowFilters, and refreshCategoryPillState relies on its order matching the pill
     * views.
     */
    private ArrayList<CatalogSubmenuItem> categoryFilters = new ArrayList<>();
    /**
     * Backing list for the genre shortcut strip. It is cleared and refilled in place, so a reused
     * adapter sees the new contents after notifyDataSetChanged.
     */
    private final ArrayList<CatalogSubmenuItem> genreShortcuts = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters below: every view must be found before the inset and height helpers run,
        // and topNavigation must exist before applyTopInset and setupTopNavigation, which return
        // early when it is null.
        View rootView = inflater.inflate(R.layout.fragment_show_streaming, container, false);

        lytNotFound = rootView.findViewById(R.id.lyt_not_found);
        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        lytSlider = rootView.findViewById(R.id.lytSlider);
        appBarSlider = rootView.findViewById(R.id.appBarSlider);
        viewPager = rootView.findViewById(R.id.viewPager);
        llSliderIndicator = rootView.findViewById(R.id.llSliderIndicator);
        llCategoryFilter = rootView.findViewById(R.id.llCategoryFilter);
        hsCategoryFilter = rootView.findViewById(R.id.hsCategoryFilter);
        rvGenreShortcuts = rootView.findViewById(R.id.rvGenreShortcuts);
        tvCatalogHeroMeta = rootView.findViewById(R.id.tvCatalogHeroMeta);
        tvCatalogHeroTitle = rootView.findViewById(R.id.tvCatalogHeroTitle);
        tvCatalogHeroDescription = rootView.findViewById(R.id.tvCatalogHeroDescription);
        topNavigation = new TopNavigationComponent(rootView.findViewById(R.id.topNavigationContainer));
        viewPager.removeScale();
        viewPager.removeAlpha();
        applyTopInset();
        applyBottomContentInset();
        applyHeroSliderHeight();
        setupTopNavigation();
        // The strip gets its layout manager here, before setupCategoryFilters binds its adapter.
        setupGenreShortcutStrip();
        setupCategoryFilters();
        topNavigation.setActiveTab(TopNavigationComponent.Tab.SERIES, false);

        // Item animations are switched off so the full notifyDataSetChanged refreshes used for
        // paging and filtering redraw without animating every cell.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(12);
        recyclerView.setItemAnimator(null);
        // The column count comes from a resource, so it can differ between screen configurations.
        // The span lookup below captures it.
        final int spanCount = getResources().getInteger(R.integer.showColumn);
        gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        // Prefetches at least two rows: with 3 columns, max(4, 6) = 6 items.
        gridLayoutManager.setInitialPrefetchItemCount(Math.max(4, spanCount * 2));
        recyclerView.setLayoutManager(gridLayoutManager);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Before any adapter is attached, every position takes the whole row.
                if (adapter == null) {
                    return spanCount;
                }
                // View type 0 spans the full row
                return adapter.getItemViewType(position) == 0 ? spanCount : 1;
            }
        });

        // The page argument from the listener is ignored. pageIndex is advanced here, before the
        // request, and onFailure steps it back, so a failed page is asked for again by the next
        // load.
        endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (isLoadMore && !isRequestRunning) {
                    pageIndex++;
                    getShow();
                } else if (adapter != null) {
                    // With no more pages, or a request already running, only the adapter footer is
                    // hidden.
                    adapter.hideFooter();
                }
            }
        };
        // displayShowGrid removes and re-adds this same listener, and displaySectionFeed removes
        // it, so it stays attached only in grid mode and never twice.
        recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);
        // Must run after the list is set up, because without an app bar it adds its own scroll
        // listener to the list.
        setupScrollChrome();

        // When offline, only a toast appears. No request is made and no retry is scheduled here.
        if (NetworkUtils.isConnected(getActivity())) {
            // INVISIBLE keeps the hero's space in the layout until displayData makes it VISIBLE or
            // GONE.
            lytSlider.setVisibility(View.INVISIBLE);
            getShow();
        } else {
            Toast.makeText(getActivity(), getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
        }

        return rootView;
    }

    /**
     * Requests one page of shows. The API object is turned into a JSON tree by Gson, a filter of
     * "new" is added, and the whole JSON text is Base64-encoded into the "data" form field. The
     * page number goes as a separate field.
     */
    private void getShow() {
        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        API api = new API();
        JsonObject jsObj = (JsonObject) new Gson().toJsonTree(api);
        jsObj.addProperty("filter", "new");
        String data = API.toBase64(jsObj.toString());
        params.put("data", data);
        params.put("page", pageIndex);

        // The handler is created on the main thread, so loopj delivers these callbacks there,
        // which lets them touch views directly.
        client.post(Constant.SHOWS_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                isRequestRunning = true;
                // The progress state, which hides the list and slider, appears only before the
                // first grid adapter exists. Later pages load behind the footer instead.
                if (isFirst) {
                    showProgress(true);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Cleared before the isAdded check, so a late reply still releases the request
                // lock.
                isRequestRunning = false;
                // A reply that arrives after the user left this screen is dropped.
                if (!isAdded()) {
                    return;
                }
                if (isFirst) {
                    showProgress(false);
                }

                // A null body becomes an empty string. parseRootObject maps that to null, and the
                // throw below then sends it to the error path.
                String response = responseBody == null ? "" : new String(responseBody);

                try {
                    JSONObject root = parseRootObject(response);
                    if (root == null) {
                        throw new JSONException("Invalid shows payload");
                    }
                    // An empty JSONArray comes back when no show list is found, so the loop below
                    // simply adds nothing.
                    JSONArray showArray = resolveShowArray(root);

                    // Page-1 work runs before the show loop. The slider and sections are reset,
                    // and filters are rebuilt from the new sections so the active pill is settled
                    // before applyShowFilter runs below.
                    if (pageIndex == 1) {
                        parseSliderData(root, showArray);
                        allShowItems.clear();
                        resolveShowSections(root);
                        rebuildShowFilters();
                    }

                    // Only additions happen between this size and the one taken after the loop, so
                    // their difference is the number of shows this page added.
                    int oldSize = showItems.size();

                    if (showArray.length() > 0) {
                        for (int i = 0; i < showArray.length(); i++) {
                            JSONObject showObject = showArray.optJSONObject(i);
                            // Entries that are not objects, or that carry a status key, are
                            // skipped and not counted as shows.
                            if (showObject == null || showObject.has("status")) {
                                continue;
                            }

                            ItemShow show = new ItemShow();
                            show.setShowId(showObject.optString("show_id", ""));
                            show.setShowName(showObject.optString("show_title", ""));
                            show.setShowImage(resolveShowImage(showObject));
                            show.setShowLogo(resolveShowLogo(showObject));
                            show.setShowDescription(getFirstAvailableValue(showObject, "show_info", "description", "overview"));
                            show.setShowLanguage(getFirstAvailableValue(showObject, "show_lang", "language_name"));
                            show.setShowContentRating(getFirstAvailableValue(showObject, "content_rating", "tmdb_content_rating"));
                            String access = getFirstAvailableValue(showObject, "show_access", "series_access", "video_access");
                            // Only an access value equal to "Paid", ignoring case, marks a show
                            // premium. Any other value, including an empty one, counts as free.
                            show.setPremium("Paid".equalsIgnoreCase(access));
                            showItems.add(show);
                            // Each show goes into both lists. applyShowFilter below rebuilds
                            // showItems from allShowItems anyway, but this add keeps fetchedCount
                            // correct.
                            allShowItems.add(show);
                        }
                    }

                    int newSize = showItems.size();
                    int fetchedCount = newSize - oldSize;
                    // For example, a reply with no load_more or total_records that added 20 shows
                    // keeps paging on, while one that added none turns it off.
                    isLoadMore = resolveLoadMore(root, fetchedCount);
                    // Images are queued before displayData, so the first cells can find them
                    // already fetched.
                    prefetchVisibleImages();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any parse error stops paging. Only a page-1 error also clears the lists and
                    // shows the not-found view. A failed later page keeps what was already loaded.
                    isLoadMore = false;
                    if (pageIndex == 1) {
                        showItems.clear();
                        sliderItems.clear();
                        lytNotFound.setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(), getString(R.string.something_went_try), Toast.LENGTH_SHORT).show();
                    }
                }

                // The active filter is re-applied without its own refresh, because displayData
                // runs right after and refreshes everything once.
                applyShowFilter(activeCategoryFilter, false);
                displayData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure leaves isLoadMore unchanged and shows the not-found view over whatever
                // was loaded. A failed next page is asked for again by the next load.
                isRequestRunning = false;
                // Steps back the page that onLoadMore advanced, so the same page is requested
                // again. Page 1 stays at 1.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                // Unlike onSuccess, the progress state is hidden whatever isFirst is.
                showProgress(false);
                lytNotFound.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Looks for a top-level "slider" array first and then for one nested under
     * VIDEO_STREAMING_APP. Clearing both hydration key sets lets the new items be fetched again.
     */
    private void parseSliderData(@NonNull JSONObject root, @Nullable JSONArray fallbackShowArray) {
        sliderItems.clear();
        pendingSliderHydrationKeys.clear();
        loadedSliderHydrationKeys.clear();
        JSONArray sliderArray = root.optJSONArray("slider");
        if (sliderArray == null) {
            JSONObject appObject = root.optJSONObject("VIDEO_STREAMING_APP");
            if (appObject != null) {
                sliderArray = appObject.optJSONArray("slider");
            }
        }

        if (sliderArray != null && sliderArray.length() > 0) {
            for (int i = 0; i < sliderArray.length(); i++) {
                JSONObject sliderObject = sliderArray.optJSONObject(i);
                if (sliderObject == null) {
                    continue;
                }
                addSliderIfUnique(createSliderItem(sliderObject));
            }
        }

        // Without a dedicated slider, the first shows fill the hero
        if (sliderItems.isEmpty() && fallbackShowArray != null) {
            // At most the first 8 shows are tried: 5 shows give 5 candidates, 20 give 8.
            // Duplicates and entries without an image are dropped, so the hero may end up with
            // fewer.
            int maxItems = Math.min(8, fallbackShowArray.length());
            for (int i = 0; i < maxItems; i++) {
                JSONObject showObject = fallbackShowArray.optJSONObject(i);
                if (showObject == null) {
                    continue;
                }
                addSliderIfUnique(createSliderItem(showObject));
            }
        }
    }

    private void resolveShowSections(@NonNull JSONObject root) {
        showSections.clear();
        // Keys are tried in order at the top level. The nested VIDEO_STREAMING_APP object is
        // searched only when none of them held a non-empty array.
        JSONArray sectionsArray = firstAvailableArray(root,
                "custom_sections",
                "shows_sections",
                "show_sections",
                "series_sections",
                "sections",
                "home_sections");
        JSONObject appObject = root.optJSONObject("VIDEO_STREAMING_APP");
        if ((sectionsArray == null || sectionsArray.length() == 0) && appObject != null) {
            sectionsArray = firstAvailableArray(appObject,
                    "custom_sections",
                    "shows_sections",
                    "show_sections",
                    "series_sections",
                    "sections",
                    "home_sections");
        }
        if (sectionsArray == null || sectionsArray.length() == 0) {
            return;
        }

        for (int i = 0; i < sectionsArray.length(); i++) {
            JSONObject sectionObject = sectionsArray.optJSONObject(i);
            if (sectionObject == null) {
                continue;
            }

            // Each section takes its first non-empty content array under any of these keys. A
            // section without one is skipped entirely.
            JSONArray contentArray = firstAvailableArray(sectionObject,
                    "section_content",
                    "home_content",
                    "items",
                    "shows",
                    "show",
                    "series",
                    "series_list",
                    "show_list",
                    "videos");
            if (contentArray == null || contentArray.length() == 0) {
                continue;
            }

            ItemHome home = new ItemHome();
            String sectionTitle = getFirstAvailableValue(sectionObject, "section_title", "home_title", "title", "name");
            // Prefers a server id and otherwise builds one from the title and index. A
            // page_section pill keeps this id as its value for scrollToShowSection.
            home.setHomeId(resolveSectionId(sectionObject, i, sectionTitle));
            home.setHomeTitle(sectionTitle);
            home.setHomeType("Shows");
            // A section without an order key gets 100 plus its index, so the third one gets 102.
            // Sections with explicit orders below 100 come first, and sections without orders keep
            // their reply order among themselves.
            home.setDisplayOrder(parseDisplayOrder(sectionObject, 100 + i));

            // The section's style, poster unless its keys say otherwise, is the default. Each item
            // may override it with its own keys.
            String defaultCardStyle = resolveCardStyle(sectionObject, "poster");
            ArrayList<ItemHomeContent> contents = new ArrayList<>();
            for (int j = 0; j < contentArray.length(); j++) {
                JSONObject contentObject = contentArray.optJSONObject(j);
                if (contentObject == null) {
                    continue;
                }

                ItemHomeContent content = new ItemHomeContent();
                // An empty or unknown type normalizes to "Shows", which picks the show-specific
                // image and logo keys below.
                String videoType = normalizeVideoType(getFirstAvailableValue(contentObject, "video_type", "show_type"));
                content.setVideoId(getFirstAvailableValue(contentObject, "video_id", "show_id", "id"));
                content.setVideoType(videoType);
                content.setHomeType(videoType);
                content.setVideoTitle(getFirstAvailableValue(contentObject, "video_title", "show_title", "title"));
                String cardStyle = resolveCardStyle(contentObject, defaultCardStyle);
                content.setCardStyle(cardStyle);
                content.setVideoImage(resolveSectionImage(contentObject, videoType, cardStyle));
                content.setVideoLogo(resolveSectionLogo(contentObject, videoType));
                content.setVideoBadge(resolveSectionBadge(contentObject));
                content.setVideoMeta(resolveSectionMeta(contentObject, videoType));
                String access = getFirstAvailableValue(contentObject, "show_access", "series_access", "video_access");
                content.setPremium("Paid".equalsIgnoreCase(access));

                // Items without an id or an image are dropped. A section left with no items is
                // dropped below as well.
                if (!TextUtils.isEmpty(content.getVideoId()) && !TextUtils.isEmpty(content.getVideoImage())) {
                    contents.add(content);
                }
            }

            if (!contents.isEmpty()) {
                home.setItemHomeContents(contents);
                showSections.add(home);
            }
        }

        // Collections.sort is stable, so sections with equal orders keep their reply order. Null
        // entries would sort last, though none are added above.
        Collections.sort(showSections, new Comparator<ItemHome>() {
            @Override
            public int compare(ItemHome first, ItemHome second) {
                int firstOrder = first != null ? first.getDisplayOrder() : Integer.MAX_VALUE;
                int secondOrder = second != null ? second.getDisplayOrder() : Integer.MAX_VALUE;
                return Integer.compare(firstOrder, secondOrder);
            }
        });
    }

    /**
     * Rejects a candidate without an image, or one matching any existing item by id, by image
     * ignoring case, or by title ignoring case. A single match is enough, so the same title under
     * a different id is still rejected. Empty fields never count as a match.
     */
    private void addSliderIfUnique(ItemSlider slider) {
        if (slider == null || TextUtils.isEmpty(slider.getSliderImage())) {
            return;
        }
        String candidateId = slider.getId() == null ? "" : slider.getId().trim();
        String candidateImage = slider.getSliderImage() == null ? "" : slider.getSliderImage().trim();
        String candidateTitle = slider.getSliderTitle() == null ? "" : slider.getSliderTitle().trim();

        for (ItemSlider item : sliderItems) {
            if (item == null) {
                continue;
            }
            String itemId = item.getId() == null ? "" : item.getId().trim();
            String itemImage = item.getSliderImage() == null ? "" : item.getSliderImage().trim();
            String itemTitle = item.getSliderTitle() == null ? "" : item.getSliderTitle().trim();

            if (!candidateId.isEmpty() && candidateId.equals(itemId)) {
                return;
            }
            if (!candidateImage.isEmpty() && candidateImage.equalsIgnoreCase(itemImage)) {
                return;
            }
            if (!candidateTitle.isEmpty() && candidateTitle.equalsIgnoreCase(itemTitle)) {
                return;
            }
        }

        sliderItems.add(slider);
    }

    /**
     * Every field takes the first non-empty value among its keys, in the listed order. The type is
     * fixed to "Shows", so normalizeVideoType maps it back to "Shows" and hydration uses the show
     * details URL.
     */
    private ItemSlider createSliderItem(@NonNull JSONObject sliderObject) {
        ItemSlider slider = new ItemSlider();
        slider.setId(getFirstAvailableValue(sliderObject, "slider_post_id", "video_id", "post_id", "show_id"));
        slider.setSliderTitle(getFirstAvailableValue(sliderObject, "slider_title", "post_title", "video_title", "show_title", "title"));
        slider.setSliderImage(getFirstAvailableValue(sliderObject,
                "slider_image_android",
                "slider_mobile_poster",
                "slider_image_mobile",
                "show_poster",
                                        "show_image",
                                        "video_poster",
                                        "poster",
                                        "slider_image",
                                        "video_image"));
        slider.setSliderType("Shows");
        slider.setSliderDescription(resolveSliderDescription(sliderObject));
        slider.setSliderRating(resolveSliderRating(sliderObject));
        slider.setSliderMeta(resolveSliderMeta(sliderObject));
        String access = getFirstAvailableValue(sliderObject, "video_access", "show_access", "post_access");
        slider.setPremium("Paid".equalsIgnoreCase(access));
        return slider;
    }

    /**
     * Tags are stripped and whitespace collapsed before the length check. A 200-character text
     * becomes its first 147 characters, trimmed, plus "...", so the result is at most 150
     * characters.
     */
    private String resolveSliderDescription(@NonNull JSONObject sliderObject) {
        String description = sanitizeSynopsis(getFirstAvailableValue(sliderObject,
                "slider_description",
                "show_info",
                "show_description",
                "overview",
                "description"));
        if (description.length() > 150) {
            description = description.substring(0, 147).trim() + "...";
        }
        // The default text stored here is treated by bindHeroContent and
        // hydrateMissingSliderContent as missing, which triggers a details request.
        return description.isEmpty() ? getString(R.string.home_slider_default_description) : description;
    }

    /**
     * Missing ratings give the default text. Otherwise only letters, digits and + are kept, the
     * result is uppercased, and the first one- or two-digit run is prefixed with A: "16" gives
     * A16, "TV-14" gives TV14 and then A14, "18+" gives A18, and "PG" stays PG. A value made only
     * of dropped characters ends as an empty string.
     */
    private String resolveSliderRating(@NonNull JSONObject sliderObject) {
        String rawRating = getFirstAvailableValue(sliderObject,
                "tmdb_content_rating",
                "content_rating",
                "certification",
                "age_rating",
                "rating");
        if (TextUtils.isEmpty(rawRating)) {
            return getString(R.string.home_rating_default);
        }
        String normalized = rawRating.replaceAll("[^0-9A-Za-z+]", "").toUpperCase();
        if (normalized.matches("\\d{1,2}")) {
            return "A" + normalized;
        }
        Matcher matcher = Pattern.compile("(\\d{1,2})").matcher(normalized);
        return matcher.find() ? ("A" + matcher.group(1)) : normalized;
    }

    /**
     * With a season count of 1 the singular string is used, with more the plural, and with none
     * parsed the default meta text.
     */
    private String resolveSliderMeta(@NonNull JSONObject sliderObject) {
        int seasonCount = parsePositiveInt(getFirstAvailableValue(sliderObject,
                "total_seasons",
                "season_count",
                "seasons",
                "number_of_seasons"));
        if (seasonCount > 0) {
            return seasonCount == 1
                    ? getString(R.string.home_season_single, seasonCount)
                    : getString(R.string.home_season_plural, seasonCount);
        }
        return getString(R.string.home_meta_default);
    }

    /**
     * Takes the first run of up to three digits and ignores any sign: "12 seasons" gives 12, "-3"
     * gives 3, and "1500" gives 150. No digits at all gives 0.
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
     * Returns the first four-digit run starting with 19 or 20: "2019-05-01" gives 2019 and "Mar
     * 1999" gives 1999. Anything else gives an empty string.
     */
    private String extractYear(String rawDate) {
        if (TextUtils.isEmpty(rawDate)) {
            return "";
        }
        Matcher matcher = Pattern.compile("(19|20)\\d{2}").matcher(rawDate);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * Fills the hero text for one slider item. The position is clamped into range, so 5 with 3
     * items gives 2. Meta shows the rating and meta joined by two spaces, or whichever one is
     * present, or the default text.
     */
    private void bindHeroContent(int position) {
        if (sliderItems.isEmpty() || tvCatalogHeroTitle == null || tvCatalogHeroMeta == null || tvCatalogHeroDescription == null) {
            return;
        }
        int safePosition = Math.max(0, Math.min(position, sliderItems.size() - 1));
        ItemSlider slider = sliderItems.get(safePosition);

        String title = slider.getSliderTitle();
        tvCatalogHeroTitle.setText(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);

        String rating = slider.getSliderRating();
        String meta = slider.getSliderMeta();
        if (!TextUtils.isEmpty(rating) && !TextUtils.isEmpty(meta)) {
            tvCatalogHeroMeta.setText(rating + "  " + meta);
        } else if (!TextUtils.isEmpty(meta)) {
            tvCatalogHeroMeta.setText(meta);
        } else if (!TextUtils.isEmpty(rating)) {
            tvCatalogHeroMeta.setText(rating);
        } else {
            tvCatalogHeroMeta.setText(getString(R.string.home_meta_default));
        }

        String description = sanitizeSynopsis(slider.getSliderDescription());
        // Matching the placeholder text catches items whose parse already fell back to the default
        // description.
        if (TextUtils.isEmpty(description) || getString(R.string.home_slider_default_description).equals(description)) {
            requestSliderHydration(slider);
        }
        tvCatalogHeroDescription.setText(TextUtils.isEmpty(description)
                ? getString(R.string.home_slider_default_description)
                : description);
    }

    /**
     * Requests details for every slider item whose description is empty or the placeholder. The
     * hydration key sets stop the first item, already requested by bindHeroContent(0), from being
     * fetched twice.
     */
    private void hydrateMissingSliderContent() {
        for (ItemSlider slider : sliderItems) {
            if (slider == null) {
                continue;
            }
            String description = sanitizeSynopsis(slider.getSliderDescription());
            if (!TextUtils.isEmpty(description) && !getString(R.string.home_slider_default_description).equals(description)) {
                continue;
            }
            requestSliderHydration(slider);
        }
    }

    // Loads the details of a slider item once to fill in missing description, rating and meta
    private void requestSliderHydration(ItemSlider slider) {
        if (!isAdded() || slider == null) {
            return;
        }
        // Items without an id cannot be looked up, so they keep their parsed text.
        String sliderId = slider.getId() == null ? "" : slider.getId().trim();
        if (sliderId.isEmpty()) {
            return;
        }

        final String normalizedType = normalizeVideoType(slider.getSliderType());
        // For example, type "Shows" and id "42" give the key Shows_42.
        final String cacheKey = normalizedType + "_" + sliderId;
        if (pendingSliderHydrationKeys.contains(cacheKey) || loadedSliderHydrationKeys.contains(cacheKey)) {
            return;
        }

        // Marked pending before the request goes out, so page changes that rebind the hero while
        // it runs do not send a second request.
        pendingSliderHydrationKeys.add(cacheKey);

        // The type picks the details endpoint and the name of the id field in the encoded body.
        // Anything not matched as Movie, Sports or LiveTV goes to the show endpoint.
        final String requestUrl;
        final String idKey;
        if ("Movie".equals(normalizedType)) {
            requestUrl = Constant.MOVIE_DETAILS_URL;
            idKey = "movie_id";
        } else if ("Sports".equals(normalizedType)) {
            requestUrl = Constant.SPORT_DETAILS_URL;
            idKey = "sport_id";
        } else if ("LiveTV".equals(normalizedType)) {
            requestUrl = Constant.TV_DETAILS_URL;
            idKey = "tv_id";
        } else {
            requestUrl = Constant.SHOW_DETAILS_URL;
            idKey = "show_id";
        }

        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        API api = new API();
        JsonObject jsObj = (JsonObject) new Gson().toJsonTree(api);
        jsObj.addProperty(idKey, sliderId);
        String data = API.toBase64(jsObj.toString());
        params.put("data", data);

        client.post(requestUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A success marks the key loaded even when the body is null or the fragment is
                // gone, so that item is never requested again. A failure only clears the pending
                // mark, which lets the next bind retry.
                pendingSliderHydrationKeys.remove(cacheKey);
                loadedSliderHydrationKeys.add(cacheKey);
                if (responseBody == null || !isAdded()) {
                    return;
                }
                try {
                    // The details may sit under VIDEO_STREAMING_APP as an object or as the first
                    // element of an array. An object carrying a status key leaves the slider
                    // unchanged.
                    JSONObject root = new JSONObject(new String(responseBody));
                    JSONObject appObject = root.optJSONObject("VIDEO_STREAMING_APP");
                    if (appObject == null) {
                        JSONArray fallbackArray = root.optJSONArray("VIDEO_STREAMING_APP");
                        if (fallbackArray != null && fallbackArray.length() > 0) {
                            appObject = fallbackArray.optJSONObject(0);
                        }
                    }
                    if (appObject == null || appObject.has("status")) {
                        return;
                    }

                    // Cut to 150 characters the same way as resolveSliderDescription. An empty
                    // result keeps the old description.
                    String description = sanitizeSynopsis(getFirstAvailableValue(appObject,
                            "show_info",
                            "description",
                            "overview"));
                    if (!TextUtils.isEmpty(description)) {
                        if (description.length() > 150) {
                            description = description.substring(0, 147).trim() + "...";
                        }
                        slider.setSliderDescription(description);
                    }
                    // resolveSliderRating falls back to the default text when no rating key is
                    // present, so the stored rating is usually replaced, with the default text if
                    // the details lack one.
                    String rating = resolveSliderRating(appObject);
                    if (!TextUtils.isEmpty(rating)) {
                        slider.setSliderRating(rating);
                    }
                    if ("Shows".equals(normalizedType)) {
                        JSONArray seasonList = appObject.optJSONArray("season_list");
                        if (seasonList != null && seasonList.length() > 0) {
                            // The length of the season list is the count: 3 entries give the
                            // plural string with 3. Without a list, the count keys are parsed
                            // instead.
                            int seasonCount = seasonList.length();
                            slider.setSliderMeta(seasonCount == 1
                                    ? getString(R.string.home_season_single, 1)
                                    : getString(R.string.home_season_plural, seasonCount));
                        } else {
                            slider.setSliderMeta(resolveSliderMeta(appObject));
                        }
                    } else {
                        slider.setSliderMeta(resolveSliderMeta(appObject));
                    }

                    // The hero is rebound only if it still shows this item. With an empty slider
                    // list the clamp gives 0 and the size check fails, so get is never called on
                    // an empty list.
                    int currentHeroPosition = viewPager != null ? viewPager.getCurrentItem() : 0;
                    int safePosition = Math.max(0, Math.min(currentHeroPosition, sliderItems.size() - 1));
                    if (safePosition < sliderItems.size()) {
                        ItemSlider activeSlider = sliderItems.get(safePosition);
                        if (activeSlider != null && sliderId.equals(activeSlider.getId())) {
                            bindHeroContent(safePosition);
                        }
                    }
                    // The pager pages are refreshed too, so they show the new text.
                    if (sliderAdapter != null) {
                        sliderAdapter.notifyDataSetChanged();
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
     * Tags become spaces before whitespace is collapsed, so "<p>Hi</p>\n there" becomes "Hi
     * there".
     */
    private String sanitizeSynopsis(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) {
            return "";
        }
        return rawValue.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Substring checks run in order, so a type holding both "movie" and "tv" becomes Movie. Any
     * value containing "live" or "tv" becomes LiveTV. Null, empty and unmatched values become
     * Shows.
     */
    private String normalizeVideoType(String sliderType) {
        if (sliderType == null) {
            return "Shows";
        }
        String normalized = sliderType.trim().toLowerCase();
        if (normalized.contains("movie")) {
            return "Movie";
        }
        if (normalized.contains("sport")) {
            return "Sports";
        }
        if (normalized.contains("live") || normalized.contains("tv")) {
            return "LiveTV";
        }
        return "Shows";
    }

    /**
     * Runs after every reply and after every filter click. It rebuilds the hero and then shows the
     * section feed, the grid, or the not-found state, in that order of preference.
     */
    private void displayData() {
        if (!sliderItems.isEmpty()) {
            lytSlider.setVisibility(View.VISIBLE);
            // A new slider adapter is made on each call, so the indicator and hero text below are
            // reset to position 0 to match.
            sliderAdapter = new SeriesSliderAdapter(requireActivity(), sliderItems);
            viewPager.setAdapter(sliderAdapter);
            setupSliderIndicators(sliderItems.size());
            updateSliderIndicator(0);
            bindHeroContent(0);
            // Clearing the listeners first keeps repeated displayData calls from stacking
            // page-change listeners.
            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    updateSliderIndicator(position);
                    bindHeroContent(position);
                }
            });
            // Restarts the 6-second timer from now, with no pending advance left over from an
            // earlier call.
            startAutoSlide();
            hydrateMissingSliderContent();
        } else {
            // Without slides the hero collapses, its dots and timer are cleared, and the hero text
            // is blanked.
            lytSlider.setVisibility(View.GONE);
            llSliderIndicator.removeAllViews();
            indicatorViews.clear();
            stopAutoSlide();
            if (tvCatalogHeroMeta != null) {
                tvCatalogHeroMeta.setText("");
            }
            if (tvCatalogHeroTitle != null) {
                tvCatalogHeroTitle.setText("");
            }
            if (tvCatalogHeroDescription != null) {
                tvCatalogHeroDescription.setText("");
            }
        }

        // Sections take precedence: the grid is not shown while any section exists, even if
        // showItems is non-empty.
        if (!showSections.isEmpty()) {
            displaySectionFeed();
            return;
        }

        // The not-found view appears only when there are neither shows nor slides. A hero with no
        // shows still counts as content.
        if (showItems.isEmpty()) {
            lytNotFound.setVisibility(sliderItems.isEmpty() ? View.VISIBLE : View.GONE);
            return;
        }

        displayShowGrid();
    }

    /**
     * Collects up to 6 slider images, and either the first 2 items of the first 3 sections or the
     * first 18 grid posters, then hands them to ImageLoader with caps of the banner count and 24.
     * It always reads from the start of each list, so later pages do not add new posters here.
     */
    private void prefetchVisibleImages() {
        ArrayList<String> bannerPrefetch = new ArrayList<>();
        ArrayList<String> posterPrefetch = new ArrayList<>();

        int bannerLimit = Math.min(6, sliderItems.size());
        for (int i = 0; i < bannerLimit; i++) {
            ItemSlider slider = sliderItems.get(i);
            if (slider != null && !TextUtils.isEmpty(slider.getSliderImage())) {
                bannerPrefetch.add(slider.getSliderImage());
            }
        }

        if (!showSections.isEmpty()) {
            for (int i = 0, limit = Math.min(3, showSections.size()); i < limit; i++) {
                ItemHome home = showSections.get(i);
                if (home == null || home.getItemHomeContents() == null) {
                    continue;
                }
                for (int j = 0, contentLimit = Math.min(2, home.getItemHomeContents().size()); j < contentLimit; j++) {
                    ItemHomeContent content = home.getItemHomeContents().get(j);
                    if (content != null && !TextUtils.isEmpty(content.getVideoImage())) {
                        posterPrefetch.add(content.getVideoImage());
                    }
                }
            }
        } else {
            for (int i = 0, limit = Math.min(18, showItems.size()); i < limit; i++) {
                ItemShow show = showItems.get(i);
                if (show != null && !TextUtils.isEmpty(show.getShowImage())) {
                    posterPrefetch.add(show.getShowImage());
                }
            }
        }

        ImageLoader.prefetchAllBanners(bannerPrefetch, bannerLimit);
        ImageLoader.prefetchAll(posterPrefetch, 24);
    }

    /**
     * Reads the submenu items configured for "shows". Genre shortcuts go to the strip and
     * everything else becomes a filter pill. When no pills are configured, three default pills are
     * used.
     */
    private void setupCategoryFilters() {
        ArrayList<CatalogSubmenuItem> configuredItems =
                MyApplication.getInstance().getCatalogSubmenuItems("shows");
        configuredCategoryFilters.clear();
        genreShortcuts.clear();
        for (CatalogSubmenuItem item : configuredItems) {
            if (item == null) {
                continue;
            }
            if (item.isGenreShortcut()) {
                genreShortcuts.add(item);
                continue;
            }
            configuredCategoryFilters.add(item);
        }
        if (configuredCategoryFilters.isEmpty()) {
            categoryFilters = createDefaultShowFilters();
        } else {
            categoryFilters = new ArrayList<>(configuredCategoryFilters);
        }
        bindGenreShortcutStrip();
        populateCategoryFilters();
    }

    /**
     * Nested scrolling is off so that scrolls inside the horizontal strip are not passed to a
     * nested-scrolling parent such as the app bar.
     */
    private void setupGenreShortcutStrip() {
        if (rvGenreShortcuts == null) {
            return;
        }
        rvGenreShortcuts.setHasFixedSize(true);
        rvGenreShortcuts.setNestedScrollingEnabled(false);
        rvGenreShortcuts.setItemViewCacheSize(8);
        rvGenreShortcuts.setItemAnimator(null);
        rvGenreShortcuts.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Hides the strip and drops its adapter when there are no shortcuts. Otherwise the adapter is
     * created once with its click listener and reused afterwards.
     */
    private void bindGenreShortcutStrip() {
        if (rvGenreShortcuts == null) {
            return;
        }
        if (genreShortcuts.isEmpty()) {
            rvGenreShortcuts.setVisibility(View.GONE);
            // The adapter is dropped here, so the next non-empty bind builds a fresh one and sets
            // its click listener again.
            rvGenreShortcuts.setAdapter(null);
            genreShortcutAdapter = null;
            return;
        }
        rvGenreShortcuts.setVisibility(View.VISIBLE);
        if (genreShortcutAdapter == null) {
            genreShortcutAdapter = new GenreShortcutAdapter(requireContext(), genreShortcuts);
            rvGenreShortcuts.setAdapter(genreShortcutAdapter);
            genreShortcutAdapter.setOnShortcutClickListener(this::openGenreShortcut);
        } else {
            rvGenreShortcuts.setAdapter(genreShortcutAdapter);
            genreShortcutAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the genre catalog with the item's content type, genre id and label. Items that are not
     * genre shortcuts are ignored.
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
     * Starts from the configured pills and adds one page_section pill per section that has both a
     * title and an id. The default pills are used only when there are neither configured pills nor
     * sections.
     */
    private void rebuildShowFilters() {
        ArrayList<CatalogSubmenuItem> generatedFilters = new ArrayList<>(configuredCategoryFilters);
        if (!showSections.isEmpty()) {
            for (ItemHome home : showSections) {
                if (home == null || TextUtils.isEmpty(home.getHomeTitle()) || TextUtils.isEmpty(home.getHomeId())) {
                    continue;
                }
                generatedFilters.add(new CatalogSubmenuItem(
                        home.getHomeTitle(),
                        "page_section",
                        home.getHomeId()));
            }
        } else if (generatedFilters.isEmpty()) {
            generatedFilters = createDefaultShowFilters();
        }

        categoryFilters = generatedFilters;
        // The active filter is kept by value, not by object. When its value no longer appears
        // among the pills, the first pill, or null if there are none, becomes active.
        if (activeCategoryFilter == null || !containsShowFilterValue(activeCategoryFilter.getValue())) {
            activeCategoryFilter = categoryFilters.isEmpty() ? null : categoryFilters.get(0);
        }
        populateCategoryFilters();
    }

    /**
     * Values are compared after trimming, and null counts as an empty string. A null value
     * therefore matches a pill whose value is empty, such as the default featured pill.
     */
    private boolean containsShowFilterValue(String value) {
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
     * The featured pill has type "all" and an empty value. The series pill has type "latest". The
     * action pill has type "keyword" and searches shows for its own localized label.
     */
    private ArrayList<CatalogSubmenuItem> createDefaultShowFilters() {
        ArrayList<CatalogSubmenuItem> items = new ArrayList<>();
        items.add(new CatalogSubmenuItem(
                getString(R.string.home_filter_featured), "all", ""));
        items.add(new CatalogSubmenuItem(
                getString(R.string.menu_tv_show), "latest", "latest"));
        items.add(new CatalogSubmenuItem(
                getString(R.string.home_filter_action),
                "keyword",
                getString(R.string.home_filter_action)));
        return items;
    }

    /**
     * Rebuilds every pill view on each call. isAdded is required because creating the pills needs
     * requireContext. The first pill becomes active when none is.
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
            TextView pill = createCategoryPill(item, i == 0);
            llCategoryFilter.addView(pill);
            // The selected style is chosen with equals against activeCategoryFilter, so it depends
            // on how CatalogSubmenuItem compares.
            bindCategoryPillState(pill, item.equals(activeCategoryFilter));
        }
    }

    private TextView createCategoryPill(CatalogSubmenuItem item, boolean first) {
        TextView textView = new TextView(requireContext());
        textView.setText(item.getLabel());
        textView.setTextSize(16f);
        // On a click, a genre-filter pill only opens its catalog and leaves the selection alone.
        // Any other pill becomes active, is restyled and scrolled into view, and then either
        // scrolls the feed to its section or filters the grid.
        textView.setOnClickListener(v -> {
            if (handleGenreFilterRoute(item)) {
                return;
            }
            activeCategoryFilter = item;
            refreshCategoryPillState();
            if (hsCategoryFilter != null) {
                // Scrolls the pill near the left edge with an 18dp gap. A pill at 300px on a
                // density-2 screen scrolls to 300-36 = 264, and pills near the start are clamped
                // to 0.
                hsCategoryFilter.smoothScrollTo(Math.max(0, textView.getLeft() - dp(18)), 0);
            }
            if (!handlePageSectionRoute(item)) {
                applyShowFilter(item, true);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every pill except the first gets a 24dp gap before it.
        if (!first) {
            params.setMarginStart(dp(24));
        }
        textView.setLayoutParams(params);
        return textView;
    }

    /**
     * Returns true when the pill is a genre filter and its catalog was opened, which tells the
     * click handler to stop there.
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
     * Restyles the pills in place. Child index i is matched to categoryFilters index i, which
     * holds because populateCategoryFilters adds one pill per filter in order. Extra children are
     * skipped.
     */
    private void refreshCategoryPillState() {
        if (llCategoryFilter == null) {
            return;
        }
        for (int i = 0; i < llCategoryFilter.getChildCount(); i++) {
            View child = llCategoryFilter.getChildAt(i);
            if (!(child instanceof TextView) || i >= categoryFilters.size()) {
                continue;
            }
            CatalogSubmenuItem item = categoryFilters.get(i);
            bindCategoryPillState((TextView) child, item.equals(activeCategoryFilter));
        }
    }

    /**
     * A selected pill gets the filled background, opaque white text and 22dp side padding. An
     * unselected pill loses the background and side padding and uses white text at 0x99 alpha,
     * about 60 percent opacity.
     */
    private void bindCategoryPillState(TextView textView, boolean selected) {
        if (selected) {
            textView.setBackgroundResource(R.drawable.bg_home_filter_active);
            textView.setTextColor(0xFFFFFFFF);
            textView.setPadding(dp(22), dp(10), dp(22), dp(10));
        } else {
            textView.setBackground(null);
            textView.setTextColor(0x99FFFFFF);
            textView.setPadding(0, dp(10), 0, dp(10));
        }
    }

    /**
     * Refills showItems from allShowItems. A null filter or an empty source copies everything.
     * Clicks pass true to redraw at once, while getShow passes false because it calls displayData
     * itself.
     */
    private void applyShowFilter(CatalogSubmenuItem filter, boolean refreshUi) {
        showItems.clear();
        if (filter == null || allShowItems.isEmpty()) {
            showItems.addAll(allShowItems);
        } else {
            for (ItemShow show : allShowItems) {
                if (matchesShowFilter(show, filter)) {
                    showItems.add(show);
                }
            }
        }
        if (refreshUi) {
            displayData();
        }
    }

    /**
     * The types all, latest and page_section, and any unknown type, keep every show. premium keeps
     * only paid shows. keyword and section_title keep shows whose name, description or language
     * contains the value, ignoring case. A keyword with an empty value therefore keeps nothing.
     */
    private boolean matchesShowFilter(@Nullable ItemShow show, @Nullable CatalogSubmenuItem filter) {
        if (show == null || filter == null) {
            return true;
        }
        String type = filter.getType();
        String value = filter.getValue() == null ? "" : filter.getValue().trim().toLowerCase();

        if ("all".equals(type) || "latest".equals(type)) {
            return true;
        }
        if ("premium".equals(type)) {
            return show.isPremium();
        }
        if ("page_section".equals(type)) {
            return true;
        }
        if ("keyword".equals(type) || "section_title".equals(type)) {
            return containsIgnoreCase(show.getShowName(), value)
                    || containsIgnoreCase(show.getShowDescription(), value)
                    || containsIgnoreCase(show.getShowLanguage(), value);
        }
        return true;
    }

    /**
     * A page_section pill scrolls the feed to its section instead of filtering the grid, and
     * returns true so the filter is not applied.
     */
    private boolean handlePageSectionRoute(CatalogSubmenuItem item) {
        if (item == null || !"page_section".equals(item.getType())) {
            return false;
        }
        scrollToShowSection(item.getValue());
        return true;
    }

    /**
     * Either argument being empty gives false.
     */
    private boolean containsIgnoreCase(String source, String query) {
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(query)) {
            return false;
        }
        return source.toLowerCase().contains(query.toLowerCase());
    }

    /**
     * Showing progress hides the list, the not-found view and the slider. Hiding progress only
     * brings the list back and leaves the other two for the caller to set.
     */
    private void showProgress(boolean value) {
        if (value) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            lytNotFound.setVisibility(View.GONE);
            lytSlider.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to the paged grid. The scroll listener is removed before it is added, so it is
     * never attached twice, and the grid layout manager is restored if the feed had replaced it.
     */
    private void displayShowGrid() {
        isSectionFeedMode = false;
        lytNotFound.setVisibility(View.GONE);
        recyclerView.removeOnScrollListener(endlessRecyclerViewScrollListener);
        recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);

        if (!(recyclerView.getLayoutManager() instanceof GridLayoutManager)) {
            recyclerView.setLayoutManager(gridLayoutManager);
        }

        // The existing ShowAdapter is reused after the first load. When the feed's HomeAdapter is
        // attached, or on the first call, a new one is created and isFirst turns false.
        if (!isFirst && recyclerView.getAdapter() instanceof ShowAdapter) {
            adapter = (ShowAdapter) recyclerView.getAdapter();
            adapter.notifyDataSetChanged();
        } else {
            isFirst = false;
            adapter = new ShowAdapter(getActivity(), showItems);
            recyclerView.setAdapter(adapter);
        }

        // The position is used as an index into showItems, the same list the adapter was built on.
        adapter.setOnItemClickListener(position -> {
            String id = showItems.get(position).getShowId();
            Intent intent = new Intent(getActivity(), ShowDetailsActivity.class);
            intent.putExtra("Id", id);
            startActivity(intent);
        });
    }

    /**
     * Switches to the section feed. The endless listener is removed so no page requests run here.
     * GridLayoutManager extends LinearLayoutManager, which is why a grid is also replaced by a
     * vertical linear layout.
     */
    private void displaySectionFeed() {
        isSectionFeedMode = true;
        lytNotFound.setVisibility(View.GONE);
        recyclerView.removeOnScrollListener(endlessRecyclerViewScrollListener);

        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)
                || recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        }

        // The section adapter is reused only while it is still attached. Otherwise a new one is
        // built on showSections.
        if (sectionAdapter == null || !(recyclerView.getAdapter() instanceof HomeAdapter)) {
            sectionAdapter = new HomeAdapter(requireContext(), showSections);
            recyclerView.setAdapter(sectionAdapter);
        } else {
            recyclerView.setAdapter(sectionAdapter);
            sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds one 6dp dot with 4dp side margins per slide, all inactive. The cast truncates: at
     * density 2.75, 6dp gives 16px and 4dp gives 11px.
     */
    private void setupSliderIndicators(int count) {
        llSliderIndicator.removeAllViews();
        indicatorViews.clear();

        int size = (int) (6 * getResources().getDisplayMetrics().density);
        int margin = (int) (4 * getResources().getDisplayMetrics().density);

        for (int i = 0; i < count; i++) {
            View dot = new View(requireContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            dot.setLayoutParams(params);
            dot.setBackgroundResource(R.drawable.bg_series_indicator_inactive);
            llSliderIndicator.addView(dot);
            indicatorViews.add(dot);
        }
    }

    /**
     * A position outside the dot range leaves every dot inactive.
     */
    private void updateSliderIndicator(int selectedPosition) {
        for (int i = 0; i < indicatorViews.size(); i++) {
            indicatorViews.get(i).setBackgroundResource(i == selectedPosition
                    ? R.drawable.bg_series_indicator_active
                    : R.drawable.bg_series_indicator_inactive);
        }
    }

    /**
     * Removing any pending advance first keeps at most one timer chain running. It is called from
     * displayData and onResume, and onPause and onDestroyView stop it.
     */
    private void startAutoSlide() {
        stopAutoSlide();
        if (sliderItems.size() > 1 && isAdded()) {
            sliderHandler.postDelayed(sliderRunnable, 6000);
        }
    }

    private void stopAutoSlide() {
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    private void setupTopNavigation() {
        if (topNavigation == null) {
            return;
        }
        // The SERIES tab is the current screen, so selecting it only updates the activity's
        // current tab. Other tabs navigate away. Nothing happens when the host is not
        // MainActivity.
        topNavigation.setOnTabSelectedListener(tab -> {
            if (!(requireActivity() instanceof MainActivity)) {
                return;
            }
            MainActivity mainActivity = (MainActivity) requireActivity();
            if (tab == TopNavigationComponent.Tab.SERIES) {
                mainActivity.setCurrentTopTab(tab);
                return;
            }
            mainActivity.navigateToTopTab(tab);
        });
        topNavigation.setOnNotificationClickListener(v ->
                startActivity(new Intent(requireActivity(), NotificationHistoryActivity.class)));
        // Opens the account screen through MainActivity's fragment loader, after resetting its
        // bottom bar.
        topNavigation.setOnProfileClickListener(v -> {
            if (!(requireActivity() instanceof MainActivity)) {
                return;
            }
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.resetBottomBar();
            mainActivity.loadFrag(new MyAccountFragment(), getString(R.string.account), mainActivity.getSupportFragmentManager());
        });
    }

    private void applyTopInset() {
        if (topNavigation == null) {
            return;
        }
        int statusBarHeight = getStatusBarHeight();
        topNavigation.applyTopInset(statusBarHeight, getResources().getDimensionPixelSize(R.dimen.home_top_padding));
    }

    /**
     * The bottom padding is set to the bottom navigation height plus 36dp, so the last items can
     * scroll clear of the bar. At density 2 the extra 36dp is 72px.
     */
    private void applyBottomContentInset() {
        if (recyclerView == null) {
            return;
        }
        int baseBottomPadding = getResources().getDimensionPixelSize(R.dimen.home_bottom_nav_height) + dp(36);
        recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(),
                baseBottomPadding);
    }

    /**
     * Looks up the platform status bar dimension and returns 0 when it is not defined.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    private void applyHeroSliderHeight() {
        // The hero is set to 78 percent of the screen height. The fade range is that height minus
        // 110dp, but at least 240dp: a 2000px screen at density 2 gives 1560 - 220 = 1340px.
        int targetHeight = Math.round(getResources().getDisplayMetrics().heightPixels * 0.78f);
        heroFadeRangePx = Math.max(targetHeight - dp(110), dp(240));

        ViewGroup.LayoutParams params = lytSlider.getLayoutParams();
        // The range above is set even when the height needs no change or the layout params are
        // missing.
        if (params == null || params.height == targetHeight) {
            return;
        }
        params.height = targetHeight;
        lytSlider.setLayoutParams(params);
    }

    /**
     * The app bar offset drives the fade when an app bar exists. Otherwise the list's scroll
     * offset does. The return keeps only one source active.
     */
    private void setupScrollChrome() {
        if (appBarSlider != null) {
            appBarSlider.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
                // The fade range becomes the app bar's full scroll range, at least 1. The offset
                // is negative while collapsing, so its absolute value is clamped to that range.
                heroFadeRangePx = Math.max(1, appBarLayout.getTotalScrollRange());
                int progress = Math.min(Math.abs(verticalOffset), heroFadeRangePx);
                updateNavigationChrome(progress);
            });
            return;
        }
        if (recyclerView == null) {
            return;
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateNavigationChrome(recyclerView.computeVerticalScrollOffset());
            }
        });
    }

    // Fades and slides the top navigation out as the hero scrolls away
    private void updateNavigationChrome(int verticalOffset) {
        if (!(requireActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity mainActivity = (MainActivity) requireActivity();
        // For a range of 400 and an offset of 100, progress is 0.25: the bar becomes 75 percent
        // opaque and moves up by a quarter of its height.
        int amount = Math.max(0, Math.min(verticalOffset, heroFadeRangePx));
        float progress = (float) amount / Math.max(1, heroFadeRangePx);

        if (topNavigation != null) {
            View root = topNavigation.getRootView();
            if (root != null) {
                // Before layout the view height is 0, so 92dp is used for the slide distance.
                float height = root.getHeight() > 0 ? root.getHeight() : dp(92);
                // At 0.995 or more the bar becomes invisible, so a fully faded bar no longer takes
                // taps.
                root.setVisibility(progress >= 0.995f ? View.INVISIBLE : View.VISIBLE);
                root.setAlpha(1f - progress);
                root.setTranslationY(-height * progress);
            }
        }
        // The same progress drives the host's bottom navigation, keeping both bars in step.
        mainActivity.setBottomNavigationScrollProgress(progress);
    }

    /**
     * Uses the section's index in showSections as its adapter position in the feed. Posting the
     * scroll lets the current layout pass finish first.
     */
    private void scrollToShowSection(String homeId) {
        if (TextUtils.isEmpty(homeId) || recyclerView == null || showSections.isEmpty()) {
            return;
        }
        int targetIndex = -1;
        for (int i = 0; i < showSections.size(); i++) {
            ItemHome home = showSections.get(i);
            if (home != null && homeId.equals(home.getHomeId())) {
                targetIndex = i;
                break;
            }
        }
        if (targetIndex < 0) {
            return;
        }
        final int finalTargetIndex = targetIndex;
        recyclerView.post(() -> scrollToShowSectionPosition(finalTargetIndex, 0));
    }

    // Retries a few times until the target section has been laid out
    private void scrollToShowSectionPosition(int targetIndex, int attempt) {
        if (!isAdded() || recyclerView == null) {
            return;
        }

        // When the section is not laid out, the list jumps to it and tries again on the next
        // frame, up to three retries: attempts 0, 1 and 2 retry, and attempt 3 gives up silently.
        // Once found, it scrolls so the section's top sits 12dp below the list top: a top of 800px
        // at density 2 scrolls by 776px.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(targetIndex);
        if (holder == null && attempt < 3) {
            recyclerView.scrollToPosition(targetIndex);
            recyclerView.post(() -> scrollToShowSectionPosition(targetIndex, attempt + 1));
            return;
        }

        if (holder != null) {
            int topMargin = dp(12);
            recyclerView.smoothScrollBy(0, holder.itemView.getTop() - topMargin);
        }
    }

    /**
     * Returns the first array under the given keys that is non-empty, so empty arrays are skipped.
     * A null object gives null.
     */
    private JSONArray firstAvailableArray(JSONObject object, String... keys) {
        if (object == null) {
            return null;
        }
        for (String key : keys) {
            JSONArray array = object.optJSONArray(key);
            if (array != null && array.length() > 0) {
                return array;
            }
        }
        return null;
    }

    /**
     * Takes the first order key whose value contains digits and reads its first run of one to four
     * digits: "sec-12" gives 12 and "12345" gives 1234. Keys without digits are skipped, and the
     * fallback is used when none match.
     */
    private int parseDisplayOrder(@NonNull JSONObject object, int fallback) {
        String[] orderKeys = {"display_order", "home_order", "section_order", "sort_order", "position", "home_position"};
        for (String key : orderKeys) {
            String rawOrder = getFirstAvailableValue(object, key);
            if (TextUtils.isEmpty(rawOrder)) {
                continue;
            }
            Matcher matcher = Pattern.compile("(\\d{1,4})").matcher(rawOrder);
            if (matcher.find()) {
                try {
                    return Integer.parseInt(matcher.group(1));
                } catch (Exception ignored) {
                }
            }
        }
        return fallback;
    }

    /**
     * Any value containing banner, landscape or horizontal gives "banner". Any other non-empty
     * value gives "poster". An empty value returns the fallback, so items inherit their section's
     * style.
     */
    private String resolveCardStyle(@NonNull JSONObject object, String fallback) {
        String rawValue = getFirstAvailableValue(object,
                "card_style",
                "image_type",
                "section_image_type",
                "home_image_type",
                "display_image",
                "thumbnail_type");
        if (TextUtils.isEmpty(rawValue)) {
            return fallback;
        }
        String value = rawValue.trim().toLowerCase();
        if (value.contains("banner") || value.contains("landscape") || value.contains("horizontal")) {
            return "banner";
        }
        return "poster";
    }

    /**
     * Banner cards prefer wide image keys and poster cards prefer poster keys. Shows try
     * show-specific keys first, and each list ends with the generic keys.
     */
    private String resolveSectionImage(@NonNull JSONObject object, String videoType, String cardStyle) {
        boolean isBanner = "banner".equalsIgnoreCase(cardStyle);
        if ("Shows".equals(videoType)) {
            return isBanner
                    ? getFirstAvailableValue(object, "show_image", "show_banner", "banner_image", "video_image", "show_poster", "video_poster", "poster")
                    : getFirstAvailableValue(object, "show_poster", "season_poster", "video_poster", "poster", "show_image", "video_image");
        }
        return isBanner
                ? getFirstAvailableValue(object, "video_image", "video_poster", "poster")
                : getFirstAvailableValue(object, "video_poster", "video_image", "poster");
    }

    private String resolveSectionId(@NonNull JSONObject object, int index, String title) {
        String raw = getFirstAvailableValue(object, "home_id", "section_id", "id", "home_section_id", "section_slug", "slug");
        if (!TextUtils.isEmpty(raw)) {
            return raw;
        }
        // Without a server id, the id is built from the title and index: "Top Picks!" at index 3
        // becomes show_section_Top_Picks__3. The index keeps duplicate titles distinct, and an
        // empty title gives show_section_3.
        String normalizedTitle = safeValue(title).replaceAll("[^A-Za-z0-9_]+", "_");
        return TextUtils.isEmpty(normalizedTitle) ? "show_section_" + index : "show_section_" + normalizedTitle + "_" + index;
    }

    /**
     * Returns the raw first rating found, without the A-prefix normalization used for slider
     * ratings.
     */
    private String resolveSectionBadge(@NonNull JSONObject object) {
        return getFirstAvailableValue(object,
                "content_rating",
                "video_content_rating",
                "age_rating",
                "certification",
                "rating");
    }

    /**
     * A year taken from the date keys comes first. For shows only, the season count comes next.
     * Otherwise the result is an empty string.
     */
    private String resolveSectionMeta(@NonNull JSONObject object, String videoType) {
        String year = extractYear(getFirstAvailableValue(object,
                "release_date",
                "release_year",
                "year",
                "first_air_date",
                "video_date"));
        if (!TextUtils.isEmpty(year)) {
            return year;
        }
        if ("Shows".equals(videoType)) {
            int seasons = parsePositiveInt(getFirstAvailableValue(object,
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

    private String safeValue(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Rounds to the nearest pixel: 18dp at density 2.625 is 47.25, which gives 47px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Each time the screen comes back, it restores the home chrome and the SERIES tab, reapplies
     * the navigation fade for the current scroll position, and restarts the slider timer.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (requireActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.setHomeChrome(true);
            mainActivity.showBottomNavigation();
            mainActivity.setCurrentTopTab(TopNavigationComponent.Tab.SERIES);
        }
        if (topNavigation != null) {
            topNavigation.setActiveTab(TopNavigationComponent.Tab.SERIES, false);
        }
        int currentOffset = 0;
        // The app bar's top is zero or negative while it is collapsed, so its absolute value gives
        // the same offset the scroll listener uses.
        if (appBarSlider != null) {
            currentOffset = Math.abs(appBarSlider.getTop());
        } else if (recyclerView != null) {
            currentOffset = recyclerView.computeVerticalScrollOffset();
        }
        updateNavigationChrome(currentOffset);
        startAutoSlide();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAutoSlide();
    }

    /**
     * The handler outlives the view, so the timer is stopped here as well as in onPause.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopAutoSlide();
    }

    private String resolveShowImage(JSONObject showObject) {
        return getFirstAvailableValue(showObject, "show_poster", "show_image", "video_poster", "poster");
    }

    private String resolveShowLogo(JSONObject showObject) {
        return getFirstAvailableValue(showObject, "tmdb_logo_url", "show_logo", "logo_url", "video_logo");
    }

    /**
     * Shows use the show logo keys. Other types skip show_logo.
     */
    private String resolveSectionLogo(JSONObject showObject, String videoType) {
        if ("Shows".equals(videoType)) {
            return resolveShowLogo(showObject);
        }
        return getFirstAvailableValue(showObject, "tmdb_logo_url", "logo_url", "video_logo");
    }

    /**
     * Returns the first non-empty value among the keys, trimmed, or an empty string. org.json's
     * optString turns a JSON null into the text "null", so that text counts as missing. Numbers
     * come back as their text.
     */
    private String getFirstAvailableValue(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    private JSONArray resolveShowArray(JSONObject root) {
        // A top-level VIDEO_STREAMING_APP array is returned even when it is empty, before the
        // named show arrays are tried.
        JSONArray array = root.optJSONArray("VIDEO_STREAMING_APP");
        if (array != null) {
            return array;
        }

        // These keys, at the top level and then inside the VIDEO_STREAMING_APP object, count only
        // when their arrays are non-empty. With no list found at all, an empty array is returned.
        JSONArray shows = firstAvailableArray(root, "shows", "series", "show");
        if (shows != null) {
            return shows;
        }

        JSONObject appObject = root.optJSONObject("VIDEO_STREAMING_APP");
        if (appObject == null) {
            return new JSONArray();
        }
        JSONArray nestedShows = firstAvailableArray(appObject, "shows", "series", "show");
        return nestedShows == null ? new JSONArray() : nestedShows;
    }

    /**
     * An empty reply gives null. An array reply gives its first element, or null when it is empty
     * or that element is not an object. Any other text is parsed as an object and throws
     * JSONException when it is malformed.
     */
    private JSONObject parseRootObject(@NonNull String response) throws JSONException {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        String trimmed = response.trim();
        if (trimmed.startsWith("[")) {
            JSONArray arr = new JSONArray(trimmed);
            if (arr.length() == 0) {
                return null;
            }
            return arr.optJSONObject(0);
        }
        return new JSONObject(trimmed);
    }

    /**
     * load_more is checked at the top level and then under VIDEO_STREAMING_APP. Next comes
     * total_records, compared with the number of shows loaded so far: with 45 total, 40 loaded
     * gives true and 45 gives false. Without either field, paging continues while a page still
     * adds shows.
     */
    private boolean resolveLoadMore(JSONObject root, int fetchedCount) {
        if (root.has("load_more")) {
            return root.optBoolean("load_more", false);
        }
        JSONObject appObject = root.optJSONObject("VIDEO_STREAMING_APP");
        if (appObject != null && appObject.has("load_more")) {
            return appObject.optBoolean("load_more", false);
        }
        int total = root.optInt("total_records", -1);
        if (total < 0 && appObject != null) {
            total = appObject.optInt("total_records", -1);
        }
        if (total >= 0) {
            return allShowItems.size() < total;
        }
        return fetchedCount > 0;
    }
}
