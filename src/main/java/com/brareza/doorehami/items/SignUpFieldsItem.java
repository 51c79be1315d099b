/*
 * Plain holder describing one sign-up form field by name, title, type and required flag, set and
 * read through accessors.
 */
package com.brareza.doorehami.items;

/**
 * A field of the sign-up form.
 */
public class SignUpFieldsItem {
    private String name, title, type;
    /**
     * Defaults to false, so a field is optional until setRequire(true) is called.
     */
    private boolean require;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean getRequire() { return require; }
    public void setRequire(boolean require) { this.require = require; }
}
