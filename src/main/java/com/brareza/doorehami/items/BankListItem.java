package com.brareza.doorehami.items;

/**
 * A payment method shown in the banks list.
 */
public class BankListItem {
    private String id, tilte;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTilte() { return tilte; }
    public void setTilte(String tilte) { this.tilte = tilte; }
}
