/*
 * Plain holder for one search hit's title, image and unique id, set and read through accessors
 * with no checks.
 */
package com.brareza.doorehami.items;

/**
 * A live search result.
 */
public class SearchResultItem {
    private String title, image, uniqueId;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
}
