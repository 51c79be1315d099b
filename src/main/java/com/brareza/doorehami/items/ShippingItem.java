/*
 * Plain holder for a shipping option's id, label, price and name, set through accessors.
 */
package com.brareza.doorehami.items;

/**
 * A shipping method; price is digits or free text.
 */
public class ShippingItem {
    /**
     * Price is text because it may hold words rather than a number.
     */
    private String id, label, price, name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public void setName(String name) { this.name = name; }
}
