/*
 * Fills ImageViews from URLs on a three-thread pool, keeping decoded bitmaps in one process-wide
 * memory cache that fetch fills for both view loads and prefetches. A view's tag holds the URL it
 * last asked for, so a late download never lands on a view since rebound to another image.
 * Prefetches reserve each URL in PENDING until their download ends, which canPrefetchNow uses to
 * keep in-flight prefetches under 32 and which keeps a URL from being queued twice.
 */
package com.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads poster and banner images over HTTP into ImageViews, keeping decoded bitmaps in a memory
 * cache that prefetching warms ahead of time.
 */
public class ImageLoader {

    private static final int MAX_PREFETCH = 24;
    private static final int MAX_PENDING = 32;
    private static final int TIMEOUT_MS = 10000;

    /**
     * Sized in bytes because sizeOf returns each bitmap's byte count: a 128 MiB heap gives 16 MiB,
     * and any heap of 256 MiB or more is capped at 32 MiB.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L * 1024 * 1024)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Synchronized because URLs are added on the calling thread and removed on pool threads.
     */
    private static final Set<String> PENDING = Collections.synchronizedSet(new HashSet<>());

    public static void loadPoster(ImageView view, String url, int placeholderRes) {
        load(view, url, placeholderRes);
    }

    public static void loadBanner(ImageView view, String url, int placeholderRes) {
        load(view, url, placeholderRes);
    }

    private static void load(ImageView view, String url, int placeholderRes) {
        if (view == null) {
            return;
        }
        // Set first, even for an empty URL, so an older download for this view fails the tag check
        // when it posts and is dropped.
        view.setTag(url);
        Bitmap cached = TextUtils.isEmpty(url) ? null : CACHE.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(placeholderRes);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        EXECUTOR.execute(() -> {
            // A failed download returns null and leaves the placeholder; a good one has already
            // been cached by fetch.
            Bitmap bitmap = fetch(url);
            if (bitmap != null) {
                MAIN.post(() -> {
                    if (url.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    public static boolean canPrefetchNow() {
        return PENDING.size() < MAX_PENDING;
    }

    public static int getSafePrefetchLimit(int requested) {
        return Math.max(0, Math.min(requested, MAX_PREFETCH));
    }

    public static void prefetchAll(ArrayList<String> urls, int limit) {
        if (urls == null) {
            return;
        }
        int count = 0;
        for (String url : urls) {
            // Clamped to 0–24, so a limit of 100 schedules at most 24 downloads and a negative
            // limit schedules none.
            if (count >= getSafePrefetchLimit(limit)) {
                break;
            }
            // PENDING.add runs last and only when the other checks pass, so it both rejects a URL
            // already in flight and reserves a new one.
            if (TextUtils.isEmpty(url) || CACHE.get(url) != null || !canPrefetchNow() || !PENDING.add(url)) {
                continue;
            }
            count++;
            EXECUTOR.execute(() -> {
                fetch(url);
                // fetch catches exceptions and returns null, so a failed download still frees its
                // slot.
                PENDING.remove(url);
            });
        }
    }

    public static void prefetchAllPosters(ArrayList<String> urls, int limit) {
        prefetchAll(urls, limit);
    }

    public static void prefetchAllBanners(ArrayList<String> urls, int limit) {
        prefetchAll(urls, limit);
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getInputStream throws on HTTP error statuses, so those end in the catch; an
            // undecodable body gives a null bitmap that is not cached.
            try (InputStream in = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    CACHE.put(url, bitmap);
                }
                return bitmap;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
