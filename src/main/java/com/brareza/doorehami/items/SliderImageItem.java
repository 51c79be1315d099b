/*
 * Serializable holder for one slide's image path, title and link, set and read through accessors
 * with no checks.
 */
package com.brareza.doorehami.items;

import java.io.Serializable;

/**
 * A slide; imageUrl is relative to the slider's image folder.
 */
public class SliderImageItem implements Serializable {
    /**
     * With no declared serialVersionUID, adding or removing one of these fields changes the
     * derived id, and older serialized copies can then no longer be read back.
     */
    private String imageUrl, title, link;

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
}
