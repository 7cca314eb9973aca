/*
 * Holds one submenu entry: label, type and value, plus content type and genre id for the
 * four-argument form. equals and hashCode both use only type and value, so label and content type
 * are ignored and the item works as a key in hash sets and maps.
 */
package com.app.item;

import java.util.Objects;

/**
 * A catalog pill or genre shortcut. Items are equal when their type and value are, so a filter
 * chosen before the pill row is rebuilt still matches its new pill.
 */
public class CatalogSubmenuItem {

    public static final String TYPE_GENRE_SHORTCUT = "genre_shortcut";
    public static final String TYPE_GENRE = "genre";

    private final String label;
    private final String type;
    private final String value;
    private String contentType;
    private String genreId;

    /**
     * This form leaves contentType and genreId null.
     */
    public CatalogSubmenuItem(String label, String type, String value) {
        this.label = label;
        this.type = type;
        this.value = value;
    }

    public CatalogSubmenuItem(String label, String type, String contentType, String genreId) {
        // The genre id doubles as the value, so genre items compare by type and genre id.
        this(label, type, genreId);
        this.contentType = contentType;
        this.genreId = genreId;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getContentType() {
        return contentType;
    }

    public String getGenreId() {
        return genreId;
    }

    /**
     * Both checks call equals on the constant, so a null type gives false instead of throwing.
     */
    public boolean isGenreShortcut() {
        return TYPE_GENRE_SHORTCUT.equals(type);
    }

    public boolean isGenreFilter() {
        return TYPE_GENRE.equals(type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CatalogSubmenuItem)) {
            return false;
        }
        CatalogSubmenuItem other = (CatalogSubmenuItem) o;
        return Objects.equals(type, other.type) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }
}
