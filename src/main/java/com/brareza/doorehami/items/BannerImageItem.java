/*
 * Holds one banner entry whose fields are all text except the transparent flag. Being
 * Serializable, it can be put whole into an Intent or Bundle extra.
 */
package com.brareza.doorehami.items;

import java.io.Serializable;

/**
 * A home banner or slider entry. position is 0-based, as text.
 */
public class BannerImageItem implements Serializable {
    /**
     * position is text and must be parsed before use as an index, so "0" is the first slot.
     */
    private String banner, position, title, type, url, order;
    /**
     * Defaults to false until setTransparent is called.
     */
    private boolean transparent;

    public String getBanner() { return banner; }
    public void setBanner(String banner) { this.banner = banner; }
    public String getPosition() { return position; }
    public void setPosition(String position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public void setOrder(String order) { this.order = order; }
    public boolean getTransparent() { return transparent; }
    public void setTransparent(boolean transparent) { this.transparent = transparent; }
}
