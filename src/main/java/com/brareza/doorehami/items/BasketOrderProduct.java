/*
 * Mutable holder for one ordered product line. Values go in through setters and come back out
 * through getters, and the class has no logic of its own.
 */
package com.brareza.doorehami.items;

/**
 * One product row of an order; firstItem and lastItem mark the ends of its basket.
 */
public class BasketOrderProduct {
    /**
     * Money and count values are kept as the text they were set with. Nothing here parses or
     * checks them, so a null or non-numeric value only fails in whatever code later reads and
     * converts it.
     */
    private String basketId, basketPrice, count, price, sumPrice, thumb, title, variantTitle, productId;
    /**
     * Both flags start false, so a row in the middle of a basket needs no setter call.
     */
    private boolean firstItem, lastItem;

    public String getBasketId() { return basketId; }
    public void setBasketId(String basketId) { this.basketId = basketId; }
    public String getBasketPrice() { return basketPrice; }
    public void setBasketPrice(String basketPrice) { this.basketPrice = basketPrice; }
    public String getCount() { return count; }
    public void setCount(String count) { this.count = count; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getSumPrice() { return sumPrice; }
    public void setSumPrice(String sumPrice) { this.sumPrice = sumPrice; }
    public String getThumb() { return thumb; }
    public void setThumb(String thumb) { this.thumb = thumb; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getVariantTitle() { return variantTitle; }
    public void setVariantTitle(String variantTitle) { this.variantTitle = variantTitle; }
    public void setProductId(String productId) { this.productId = productId; }
    public void setFirstItem(boolean firstItem) { this.firstItem = firstItem; }
    public boolean getLastItem() { return lastItem; }
    public void setLastItem(boolean lastItem) { this.lastItem = lastItem; }
}
