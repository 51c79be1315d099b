/*
 * Holds one basket row as plain properties with no behaviour. Values come in through setters and
 * are read back through getters, with no checking in between.
 */
package com.brareza.doorehami.items;

/**
 * One row of the basket. productPrice is the row total.
 */
public class BasketProductItem {
    /**
     * Quantity, unit price and ids stay as text exactly as set, while the row total alone is
     * numeric.
     */
    private String count, imageUrl, price, productId, productUnit, title, variantId, variantTitle, code, type;
    /**
     * Boxed, so getProductPrice returns null until setProductPrice is called. Unboxing that null
     * throws NullPointerException. The setter takes a primitive long, so once set the field can
     * never hold null again.
     */
    private Long productPrice;

    public String getCount() { return count; }
    public void setCount(String count) { this.count = count; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getProductUnit() { return productUnit; }
    public void setProductUnit(String productUnit) { this.productUnit = productUnit; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getVariantId() { return variantId; }
    public void setVariantId(String variantId) { this.variantId = variantId; }
    public String getVariantTitle() { return variantTitle; }
    public void setVariantTitle(String variantTitle) { this.variantTitle = variantTitle; }
    public void setCode(String code) { this.code = code; }
    public void setType(String type) { this.type = type; }
    public Long getProductPrice() { return productPrice; }
    public void setProductPrice(long productPrice) { this.productPrice = productPrice; }
}
