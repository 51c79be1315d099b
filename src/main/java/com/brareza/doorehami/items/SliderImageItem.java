package com.brareza.doorehami.items;

import java.io.Serializable;

/**
 * A slide; imageUrl is relative to the slider's image folder.
 */
public class SliderImageItem implements Serializable {
    private String imageUrl, tilte, link;

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getTilte() { return tilte; }
    public void setTilte(String tilte) { this.tilte = tilte; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
}
