package com.brareza.doorehami.items;

/**
 * A sub-page chip of a category.
 */
public class ResultItem {
    private String tilte, uniqueId;

    public String getTilte() { return tilte; }
    public void setTilte(String tilte) { this.tilte = tilte; }
    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
}
