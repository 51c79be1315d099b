package com.brareza.doorehami.items;

/**
 * A live search result.
 */
public class SearchResultItem {
    private String tilte, image, uniqueId;

    public String getTilte() { return tilte; }
    public void setTilte(String tilte) { this.tilte = tilte; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
}
