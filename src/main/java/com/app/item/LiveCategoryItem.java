/*
 * A mutable category entry with an id, a display name, an enabled flag and a sort order.
 */
package com.app.item;

/**
 * One category pill of the Channels tab.
 */
public class LiveCategoryItem {

    private String categoryId;
    private String categoryName;
    /**
     * New entries count as enabled until told otherwise.
     */
    private boolean enabled = true;
    /**
     * Integer.MAX_VALUE places an entry with no order after every entry given one, in an ascending
     * sort.
     */
    private int order = Integer.MAX_VALUE;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
