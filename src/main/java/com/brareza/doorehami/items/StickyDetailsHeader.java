package com.brareza.doorehami.items;

/**
 * A section header of the product details list.
 */
public class StickyDetailsHeader {
    private String label;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
}
