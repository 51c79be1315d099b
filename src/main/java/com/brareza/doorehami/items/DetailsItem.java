package com.brareza.doorehami.items;

import java.io.Serializable;

/**
 * A product attribute row: type "title" is a section header, "yesno" a boolean value.
 */
public class DetailsItem implements Serializable {
    private String label, type, value;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
