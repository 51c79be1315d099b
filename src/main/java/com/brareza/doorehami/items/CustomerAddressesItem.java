/*
 * Mutable holder for one customer address plus a selection flag, filled and read only through
 * accessors. It is Serializable with no declared serialVersionUID, so Java derives the id from the
 * class shape. Adding, removing or retyping a field therefore changes that id and stops older
 * serialized copies from being read back.
 */
package com.brareza.doorehami.items;

import java.io.Serializable;

/**
 * A delivery address of the customer.
 */
public class CustomerAddressesItem implements Serializable {
    /**
     * Each region is kept twice, as display text (state, city) and as an id (state_id, city_id),
     * and the two are never checked against each other. Mobile, tel and postal code are plain text
     * with no format checks and are stored exactly as set.
     */
    private String address, address_id, city, city_id, description, email, family, mobile, name, postalcode, state, state_id, tel;
    /**
     * Starts false and changes only through setChecked. Setting it on one instance does nothing to
     * any other instance.
     */
    private boolean checked;

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getAddress_id() { return address_id; }
    public void setAddress_id(String address_id) { this.address_id = address_id; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCity_id() { return city_id; }
    public void setCity_id(String city_id) { this.city_id = city_id; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getFamily() { return family; }
    public void setFamily(String family) { this.family = family; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPostalcode() { return postalcode; }
    public void setPostalcode(String postalcode) { this.postalcode = postalcode; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getState_id() { return state_id; }
    public void setState_id(String state_id) { this.state_id = state_id; }
    public String getTel() { return tel; }
    public void setTel(String tel) { this.tel = tel; }
    public boolean getChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
}
