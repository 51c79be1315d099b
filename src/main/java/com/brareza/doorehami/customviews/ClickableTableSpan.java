/*
 * Base for clickable spans that carry a table's HTML; newInstance lets callers create a fresh span
 * of the same concrete kind for each table.
 */
package com.brareza.doorehami.customviews;

import android.text.style.ClickableSpan;

public abstract class ClickableTableSpan extends ClickableSpan {

    protected String tableHtml;

    public void setTableHtml(String tableHtml) {
        this.tableHtml = tableHtml;
    }

    public String getTableHtml() {
        return tableHtml;
    }

    public abstract ClickableTableSpan newInstance();

}
