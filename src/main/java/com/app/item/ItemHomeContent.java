/*
 * Carries one card's data from HomeContentMoreFragment, which fills it from the home JSON, to
 * CardAdapter, which reads it to size, label and route the card.
 */
package com.app.item;

/**
 * One card of a section. videoType is "Movie", "Shows", "Sports" or "LiveTV"; cardStyle is
 * "poster" or "banner"; watchProgress is 0..100.
 */
public class ItemHomeContent {

    private String videoId;
    private String videoImage;
    /**
     * openContent trims and lower-cases this before matching, so null or an unknown value opens
     * the movie screen.
     */
    private String videoType;
    private String homeType;
    /**
     * CardAdapter treats only "banner", in any case, as a banner; null or anything else is drawn
     * as a poster.
     */
    private String cardStyle;
    private String videoTitle;
    private String videoLogo;
    /**
     * Not shown on the card when premium is true, since the premium label replaces it.
     */
    private String videoBadge;
    /**
     * An empty or null meta hides its line on the card.
     */
    private String videoMeta;
    private String seasonId;
    private String episodeId;
    private boolean premium;
    /**
     * Above 0 the card shows a progress bar; 0, the default, hides it.
     */
    private int watchProgress;

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoImage() {
        return videoImage;
    }

    public void setVideoImage(String videoImage) {
        this.videoImage = videoImage;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public void setHomeType(String homeType) {
        this.homeType = homeType;
    }

    public String getCardStyle() {
        return cardStyle;
    }

    public void setCardStyle(String cardStyle) {
        this.cardStyle = cardStyle;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public void setVideoLogo(String videoLogo) {
        this.videoLogo = videoLogo;
    }

    public String getVideoBadge() {
        return videoBadge;
    }

    public void setVideoBadge(String videoBadge) {
        this.videoBadge = videoBadge;
    }

    public String getVideoMeta() {
        return videoMeta;
    }

    public void setVideoMeta(String videoMeta) {
        this.videoMeta = videoMeta;
    }

    public void setSeasonId(String seasonId) {
        this.seasonId = seasonId;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public int getWatchProgress() {
        return watchProgress;
    }

    public void setWatchProgress(int watchProgress) {
        this.watchProgress = watchProgress;
    }
}
