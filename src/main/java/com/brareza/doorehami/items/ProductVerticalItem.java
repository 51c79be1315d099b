/*
 * Same fields and accessors as ProductHorizontalItem but a separate type, so a change made to one
 * is not seen by the other.
 */
package com.brareza.doorehami.items;

/**
 * A product of a vertical list. productStatus as in ProductHorizontalItem.
 */
public class ProductVerticalItem {
    /**
     * Prices are unparsed text, and the old price is kept beside the current one without
     * comparison.
     */
    private String imageUrl, oldPrice, price, title, uniqueId;
    /**
     * Reads 0 until set, and any int is accepted without a range check.
     */
    private int productStatus;

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getOldPrice() { return oldPrice; }
    public void setOldPrice(String oldPrice) { this.oldPrice = oldPrice; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
    public int getProductStatus() { return productStatus; }
    public void setProductStatus(int productStatus) { this.productStatus = productStatus; }
}
