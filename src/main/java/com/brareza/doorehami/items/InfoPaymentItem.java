/*
 * Mutable holder for the addressee and price figures of a basket's payment summary, set and read
 * only through accessors. It does no arithmetic, so sumPrice is whatever was set and is never
 * checked against the item, post, service, tax and discount parts.
 */
package com.brareza.doorehami.items;

/**
 * Price summary of a basket on the payment screen. Prices are digit strings.
 */
public class InfoPaymentItem {
    /**
     * Every figure is a String, so a caller that adds or formats them must parse them first. A
     * null or non-digit value fails there, not here. The name and address fields are free text
     * stored unchanged.
     */
    private String basketAddress, basketDiscountDescription, basketDiscountPrice, basketFamily, itemPrice, postPrice, servicePrice, sumPrice, taxPrice;

    public String getBasketAddress() { return basketAddress; }
    public void setBasketAddress(String basketAddress) { this.basketAddress = basketAddress; }
    public String getBasketDiscountDescription() { return basketDiscountDescription; }
    public void setBasketDiscountDescription(String basketDiscountDescription) { this.basketDiscountDescription = basketDiscountDescription; }
    public String getBasketDiscountPrice() { return basketDiscountPrice; }
    public void setBasketDiscountPrice(String basketDiscountPrice) { this.basketDiscountPrice = basketDiscountPrice; }
    public String getBasketFamily() { return basketFamily; }
    public void setBasketFamily(String basketFamily) { this.basketFamily = basketFamily; }
    public String getItemPrice() { return itemPrice; }
    public void setItemPrice(String itemPrice) { this.itemPrice = itemPrice; }
    public String getPostPrice() { return postPrice; }
    public void setPostPrice(String postPrice) { this.postPrice = postPrice; }
    public String getServicePrice() { return servicePrice; }
    public void setServicePrice(String servicePrice) { this.servicePrice = servicePrice; }
    public String getSumPrice() { return sumPrice; }
    public void setSumPrice(String sumPrice) { this.sumPrice = sumPrice; }
    public String getTaxPrice() { return taxPrice; }
    public void setTaxPrice(String taxPrice) { this.taxPrice = taxPrice; }
}
