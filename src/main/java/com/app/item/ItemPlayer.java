/*
 * Holds everything needed to play one title and carries it between screens as a Parcelable. A
 * caller fills it through the setters and the inherited variant list. writeToParcel and the Parcel
 * constructor then move the same fields in one fixed order, so the two must always change
 * together. The resolve methods turn the variants and the fixed URLs into the quality choices and
 * an ordered list of stream URLs to try. The fixed-quality and ad-tag fields are final constants
 * and are not written to the parcel.
 */
package com.app.item;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.app.util.StreamVariantUtil;

import java.util.ArrayList;

/**
 * What a player fragment plays: the default and backup URLs, the language/quality variants, the
 * side-loaded subtitles and the keys under which playback progress is saved. The fixed-quality
 * URLs and the item's own ad tag have no caller that sets them yet, so they stay empty.
 */
public class ItemPlayer extends StreamVariantData implements Parcelable {
    /**
     * First URL tried after any matching variant. The AUTO quality is offered only when it is
     * non-empty.
     */
    private String defaultUrl = "";
    private String backupUrl2 = "";
    private String backupUrl3 = "";
    private final String quality480 = "";
    private final String quality720 = "";
    private final String quality1080 = "";
    private final String vastTagUrl = "";
    /**
     * MovieDetailsActivity sets this to "movie_" plus the movie id, with the content type and id
     * in the next two fields.
     */
    private String playbackKey = "";
    private String playbackContentType = "";
    private String playbackContentId = "";
    private boolean live;
    /**
     * Starts empty rather than null, but setSubTitles and the Parcel constructor can both leave it
     * null.
     */
    private ArrayList<ItemSubTitle> subTitles = new ArrayList<>();

    public ItemPlayer() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added on one side must
     * be added on the other at the same position, or every later value shifts.
     */
    protected ItemPlayer(Parcel in) {
        defaultUrl = in.readString();
        backupUrl2 = in.readString();
        backupUrl3 = in.readString();
        playbackKey = in.readString();
        playbackContentType = in.readString();
        playbackContentId = in.readString();
        // The flag travels as an int, 1 for live and 0 otherwise.
        live = in.readInt() == 1;
        // A null list written on the other side comes back as null here, which isSubTitle allows
        // for.
        subTitles = in.createTypedArrayList(ItemSubTitle.CREATOR);
        // A count followed by that many string triplets. Java evaluates the three readString calls
        // left to right, so they match the language, quality, url order written below.
        for (int count = in.readInt(); count > 0; count--) {
            getStreamVariants().add(new StreamVariant(in.readString(), in.readString(), in.readString()));
        }
    }

    public static final Creator<ItemPlayer> CREATOR = new Creator<ItemPlayer>() {
        @Override
        public ItemPlayer createFromParcel(Parcel in) {
            return new ItemPlayer(in);
        }

        @Override
        public ItemPlayer[] newArray(int size) {
            return new ItemPlayer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(defaultUrl);
        dest.writeString(backupUrl2);
        dest.writeString(backupUrl3);
        dest.writeString(playbackKey);
        dest.writeString(playbackContentType);
        dest.writeString(playbackContentId);
        dest.writeInt(live ? 1 : 0);
        dest.writeTypedList(subTitles);
        // The count goes first so the reader knows how many triplets to take.
        dest.writeInt(getStreamVariants().size());
        for (StreamVariant variant : getStreamVariants()) {
            dest.writeString(variant.language);
            dest.writeString(variant.quality);
            dest.writeString(variant.url);
        }
    }

    public String getDefaultUrl() {
        return defaultUrl;
    }

    public void setDefaultUrl(String defaultUrl) {
        this.defaultUrl = defaultUrl;
    }

    public void setBackupUrl2(String backupUrl2) {
        this.backupUrl2 = backupUrl2;
    }

    public void setBackupUrl3(String backupUrl3) {
        this.backupUrl3 = backupUrl3;
    }

    public String getQuality480() {
        return quality480;
    }

    public String getQuality720() {
        return quality720;
    }

    public String getQuality1080() {
        return quality1080;
    }

    public String getVastTagUrl() {
        return vastTagUrl;
    }

    public String getPlaybackKey() {
        return playbackKey;
    }

    public void setPlaybackKey(String playbackKey) {
        this.playbackKey = playbackKey;
    }

    public String getPlaybackContentType() {
        return playbackContentType;
    }

    public void setPlaybackContentType(String playbackContentType) {
        this.playbackContentType = playbackContentType;
    }

    public String getPlaybackContentId() {
        return playbackContentId;
    }

    public void setPlaybackContentId(String playbackContentId) {
        this.playbackContentId = playbackContentId;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public ArrayList<ItemSubTitle> getSubTitles() {
        return subTitles;
    }

    public void setSubTitles(ArrayList<ItemSubTitle> subTitles) {
        this.subTitles = subTitles;
    }

    /**
     * False for both a null list and an empty one, so callers need no separate null check.
     */
    public boolean isSubTitle() {
        return subTitles != null && !subTitles.isEmpty();
    }

    public boolean isQuality() {
        return !TextUtils.isEmpty(quality480) || !TextUtils.isEmpty(quality720) || !TextUtils.isEmpty(quality1080);
    }

    /** The language's variant qualities; without them "AUTO" for the default URL. */
    @Override
    public ArrayList<String> resolveAvailableQualities(String language) {
        ArrayList<String> qualities = super.resolveAvailableQualities(language);
        // With no variants for the language and no default URL the list stays empty.
        if (qualities.isEmpty() && !TextUtils.isEmpty(defaultUrl)) {
            qualities.add(StreamVariantUtil.AUTO_QUALITY);
        }
        return qualities;
    }

    /**
     * The URLs to try, in order and without repeats: the variant of this language and quality, then
     * the default and the backup URLs.
     */
    public ArrayList<String> resolveCandidateStreamUrls(String language, String quality) {
        // Variants hold normalized qualities, so the requested quality is normalized the same way
        // before comparing.
        String normalizedQuality = StreamVariantUtil.normalizeQuality(quality);
        ArrayList<String> urls = new ArrayList<>();
        for (StreamVariant variant : getStreamVariants()) {
            if (variant.language.equals(language) && variant.quality.equals(normalizedQuality)) {
                addUrl(urls, variant.url);
            }
        }
        // Example: variants (en, q, a) and (en, q, b), default a, backup2 empty and backup3 c give
        // [a, b, c]. The repeated a and the empty backup are dropped.
        addUrl(urls, defaultUrl);
        addUrl(urls, backupUrl2);
        addUrl(urls, backupUrl3);
        return urls;
    }

    private static void addUrl(ArrayList<String> urls, String url) {
        // Skips null or empty URLs and ones already listed, so a URL keeps its earliest position.
        if (!TextUtils.isEmpty(url) && !urls.contains(url)) {
            urls.add(url);
        }
    }
}
