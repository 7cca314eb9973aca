/*
 * A mutable holder for one show's id, name, artwork, description, language, content rating and
 * premium flag, filled field by field through setters. Every String field starts as null until
 * set, and no setter checks or changes the value it is given.
 */
package com.app.item;

public class ItemShow {

    private String showId;
    private String showName;
    private String showImage;
    private String showLogo;
    private String showDescription;
    private String showLanguage;
    private String showContentRating;
    /**
     * isPremium returns false until setPremium(true) is called.
     */
    private boolean premium;

    public String getShowId() {
        return showId;
    }

    public void setShowId(String showId) {
        this.showId = showId;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getShowImage() {
        return showImage;
    }

    public void setShowImage(String showImage) {
        this.showImage = showImage;
    }

    public void setShowLogo(String showLogo) {
        this.showLogo = showLogo;
    }

    public String getShowDescription() {
        return showDescription;
    }

    public void setShowDescription(String showDescription) {
        this.showDescription = showDescription;
    }

    public String getShowLanguage() {
        return showLanguage;
    }

    public void setShowLanguage(String showLanguage) {
        this.showLanguage = showLanguage;
    }

    public void setShowContentRating(String showContentRating) {
        this.showContentRating = showContentRating;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }
}
