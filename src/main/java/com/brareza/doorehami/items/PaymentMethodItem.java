/*
 * Plain holder for a payment method's id, title, name and online flag, set and read through
 * accessors.
 */
package com.brareza.doorehami.items;

/**
 * A payment method; online ones go through a bank.
 */
public class PaymentMethodItem {
    private String id, title, name;
    /**
     * Defaults to false, so a method counts as not online until setOnline(true) is called.
     */
    private boolean online;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public void setName(String name) { this.name = name; }
    public boolean getOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
}
