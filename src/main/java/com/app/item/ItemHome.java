/*
 * Stores one section's id, title, type, display order and cards for HomeAdapter, which reads the
 * title and the card list.
 */
package com.app.item;

import java.util.ArrayList;

/** One titled section of a home, movies or series screen: a row of ItemHomeContent cards. */
public class ItemHome {

    private String homeId;
    private String homeTitle;
    private String homeType;
    private int displayOrder;
    /**
     * Starts empty, so a new section has no cards rather than a null list; setItemHomeContents can
     * still set null, which CardAdapter turns into an empty list.
     */
    private ArrayList<ItemHomeContent> itemHomeContents = new ArrayList<>();

    public String getHomeId() {
        return homeId;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    public String getHomeTitle() {
        return homeTitle;
    }

    public void setHomeTitle(String homeTitle) {
        this.homeTitle = homeTitle;
    }

    public String getHomeType() {
        return homeType;
    }

    public void setHomeType(String homeType) {
        this.homeType = homeType;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public ArrayList<ItemHomeContent> getItemHomeContents() {
        return itemHomeContents;
    }

    public void setItemHomeContents(ArrayList<ItemHomeContent> itemHomeContents) {
        this.itemHomeContents = itemHomeContents;
    }
}
