/*
 * Serializable holder for a product variant's id, title, price and buyable flag, set and read
 * through accessors.
 */
package com.brareza.doorehami.items;

import java.io.Serializable;

/**
 * A model (variant) of a product; status tells whether it can be bought.
 */
public class VariantItem implements Serializable {
    private String uniqueId, title, price;
    /**
     * Defaults to false, so a variant counts as not buyable until setStatus(true) is called.
     */
    private boolean status;

    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public boolean getStatus() { return status; }
    public void setStatus(boolean status) { this.status = status; }
}
