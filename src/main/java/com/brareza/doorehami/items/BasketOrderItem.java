/*
 * Holds one order row filled through setters. Ids, prices, dates and codes stay as the text
 * received, and only counter is an int.
 */
package com.brareza.doorehami.items;

/**
 * One order (basket) of the user's order history. date is Unix seconds as text.
 */
public class BasketOrderItem {
    /**
     * basketPrice is kept as text, so it has to be parsed before any arithmetic. date must be
     * parsed to a long and multiplied by 1000 for Java milliseconds; for example, "60" becomes
     * 60000 ms.
     */
    private String basketId, basketPrice, date, family, orderCode, statusTitle, address;
    /**
     * Defaults to 0 until setCounter is called.
     */
    private int counter;

    public String getBasketId() { return basketId; }
    public void setBasketId(String basketId) { this.basketId = basketId; }
    public String getBasketPrice() { return basketPrice; }
    public void setBasketPrice(String basketPrice) { this.basketPrice = basketPrice; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getFamily() { return family; }
    public void setFamily(String family) { this.family = family; }
    public String getOrderCode() { return orderCode; }
    public void setOrderCode(String orderCode) { this.orderCode = orderCode; }
    public String getStatusTitle() { return statusTitle; }
    public void setStatusTitle(String statusTitle) { this.statusTitle = statusTitle; }
    public void setAddress(String address) { this.address = address; }
    public void setCounter(int counter) { this.counter = counter; }
}
