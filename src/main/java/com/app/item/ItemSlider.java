/*
 * A mutable holder filled through setters. Its String fields stay null until set, and premium
 * stays false. Rating, year and meta are kept as the strings given, with no parsing or formatting
 * here.
 */
package com.app.item;

/** One hero slide: what it opens (id, type) and the texts shown over it. */
public class ItemSlider {

    /**
     * Stored independently of sliderType, so nothing in this class keeps the pair consistent.
     */
    private String id;
    private String sliderTitle;
    private String sliderImage;
    /**
     * Free text as given; no check limits it to a known set of kinds.
     */
    private String sliderType;
    private String sliderDescription;
    /**
     * Kept as text, so a value such as "8.1" comes back unchanged, with no numeric check.
     */
    private String sliderRating;
    private String sliderYear;
    private String sliderMeta;
    /**
     * False until set, so a slide counts as not premium by default.
     */
    private boolean premium;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSliderTitle() {
        return sliderTitle;
    }

    public void setSliderTitle(String sliderTitle) {
        this.sliderTitle = sliderTitle;
    }

    public String getSliderImage() {
        return sliderImage;
    }

    public void setSliderImage(String sliderImage) {
        this.sliderImage = sliderImage;
    }

    public String getSliderType() {
        return sliderType;
    }

    public void setSliderType(String sliderType) {
        this.sliderType = sliderType;
    }

    public String getSliderDescription() {
        return sliderDescription;
    }

    public void setSliderDescription(String sliderDescription) {
        this.sliderDescription = sliderDescription;
    }

    public String getSliderRating() {
        return sliderRating;
    }

    public void setSliderRating(String sliderRating) {
        this.sliderRating = sliderRating;
    }

    public String getSliderYear() {
        return sliderYear;
    }

    public void setSliderYear(String sliderYear) {
        this.sliderYear = sliderYear;
    }

    public String getSliderMeta() {
        return sliderMeta;
    }

    public void setSliderMeta(String sliderMeta) {
        this.sliderMeta = sliderMeta;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }
}
