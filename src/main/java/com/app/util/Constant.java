/*
 * Holds the server address and the endpoint URLs, each built by string concatenation from
 * SERVER_URL when the class initializes.
 */
package com.app.util;

import java.io.Serializable;

public class Constant implements Serializable {

    private static final long serialVersionUID = 1L;

    // The one base-URL setting: the system property "app.server.url", by default the stand-in server on this machine.
    public static String SERVER_URL = System.getProperty("app.server.url", "http://127.0.0.1:8765/");

    /**
     * These statics are computed once in order at class load, so assigning SERVER_URL later
     * changes none of them; the base URL needs its trailing slash, or "api/v1/" is joined straight
     * onto the host.
     */
    public static String API_URL = SERVER_URL + "api/v1/";

    public static String HOME_URL = API_URL + "home";
    public static String MOVIES_URL = API_URL + "movies";
    public static String SHOWS_URL = API_URL + "shows";
    public static String MOVIE_DETAILS_URL = API_URL + "movie_details";
    public static String SHOW_DETAILS_URL = API_URL + "show_details";
    public static String SPORT_DETAILS_URL = API_URL + "sport_details";
    public static String TV_DETAILS_URL = API_URL + "livetv_details";
    public static String TV_CATEGORY_URL = API_URL + "livetv_category";
    public static String TV_BY_CATEGORY_URL = API_URL + "livetv_by_category";
    public static String TV_FILTER_URL = API_URL + "livetv";
    public static String WATCHLIST_ADD_URL = API_URL + "watchlist_add";
    public static String PLAYBACK_PROGRESS_URL = API_URL + "playback_progress";
}
