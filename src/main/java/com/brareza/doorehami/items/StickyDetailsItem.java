package com.brareza.doorehami.items;

/**
 * A row of the product details list; headerId is the header index as text, "-1" before any header.
 */
public class StickyDetailsItem {
    private String label, value, headerId, type;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getHeaderId() { return headerId; }
    public void setHeaderId(String headerId) { this.headerId = headerId; }
    public void setType(String type) { this.type = type; }
}
