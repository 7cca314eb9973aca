/*
 * Sets up a WebView and writes the HTML page it loads for playback. configureWebView turns on
 * JavaScript, DOM storage, autoplay without a tap and mixed content on a black background.
 * buildFluidHtml writes one full-page video element with an optional subtitle track and a script
 * that passes video errors to the app.
 */
package com.app.util;

import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The WebView player for stream URLs that ExoPlayer does not play: a page with one HTML5 video
 * that reports its errors to the app through window.AndroidBridge.onVideoError(message).
 */
public final class FluidPlayerUtil {

    private FluidPlayerUtil() {
    }

    public static void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        // The page's error listener is script, so it needs JavaScript on.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Without this the video's autoplay attribute would wait for a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setBackgroundColor(Color.BLACK);
    }

    public static String buildFluidHtml(String url, boolean muted) {
        return buildFluidHtml(url, muted, "", "");
    }

    public static String buildFluidHtml(String url, boolean muted, String subtitleUrl, String subtitleLanguage) {
        // htmlEncode escapes quotes and angle brackets, so the language and URLs stay inside their
        // attribute values.
        String language = TextUtils.htmlEncode(subtitleLanguage == null ? "" : subtitleLanguage);
        // A null or empty subtitle URL gives no track element; the label repeats the language
        // code.
        String track = TextUtils.isEmpty(subtitleUrl) ? "" : "<track kind=\"subtitles\" default src=\""
                + TextUtils.htmlEncode(subtitleUrl) + "\" srclang=\"" + language + "\" label=\"" + language + "\">";
        // The error callback sends "code " plus the media error code and message, or "video error"
        // when video.error is null, and is skipped when no AndroidBridge object is on the page.
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>html,body{margin:0;height:100%;background:#000}video{width:100%;height:100%}</style></head><body>"
                + "<video id=\"video\" controls autoplay playsinline" + (muted ? " muted" : "") + " src=\""
                + TextUtils.htmlEncode(url) + "\">" + track + "</video>"
                + "<script>var video=document.getElementById('video');"
                + "video.addEventListener('error',function(){var e=video.error;"
                + "if(window.AndroidBridge){window.AndroidBridge.onVideoError(e?('code '+e.code+' '+(e.message||'')):'video error');}});"
                + "</script></body></html>";
    }
}
