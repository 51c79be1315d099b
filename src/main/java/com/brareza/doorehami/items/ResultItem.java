/*
 * Plain title and id pair, set and read through accessors with no checks.
 */
package com.brareza.doorehami.items;

/**
 * A sub-page chip of a category.
 */
public class ResultItem {
    private String title, uniqueId;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
}
