/*
 * Holds one movie's id, name, artwork, date, duration, rating, description, share link and premium
 * flag. The Top 10 row reads the poster image through getMovieImage.
 */
package com.app.item;

/**
 * A plain data holder: every setter except setMovieShareLink stores its value as given, null
 * included.
 */
public class ItemMovie {

    private String movieId;
    private String movieName;
    private String movieImage;
    private String movieLogo;
    private String movieDate;
    private String movieDuration;
    private String movieContentRating;
    private String movieDescription;
    /**
     * Starts as "", and the setter turns null into "", so getMovieShareLink never returns null.
     */
    private String movieShareLink = "";
    private boolean premium;

    public String getMovieId() {
        return movieId;
    }

    public void setMovieId(String movieId) {
        this.movieId = movieId;
    }

    public String getMovieName() {
        return movieName;
    }

    public void setMovieName(String movieName) {
        this.movieName = movieName;
    }

    public String getMovieImage() {
        return movieImage;
    }

    public void setMovieImage(String movieImage) {
        this.movieImage = movieImage;
    }

    public void setMovieLogo(String movieLogo) {
        this.movieLogo = movieLogo;
    }

    public String getMovieDate() {
        return movieDate;
    }

    public void setMovieDate(String movieDate) {
        this.movieDate = movieDate;
    }

    public void setMovieDuration(String movieDuration) {
        this.movieDuration = movieDuration;
    }

    public void setMovieContentRating(String movieContentRating) {
        this.movieContentRating = movieContentRating;
    }

    public String getMovieDescription() {
        return movieDescription;
    }

    public String getMovieShareLink() {
        return movieShareLink;
    }

    public void setMovieShareLink(String movieShareLink) {
        // A null link becomes "", so callers can test the link with isEmpty without a null check.
        this.movieShareLink = movieShareLink == null ? "" : movieShareLink;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }
}
