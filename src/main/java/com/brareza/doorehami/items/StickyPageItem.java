/*
 * Plain holder for one category or page row, set and read through accessors with no logic.
 */
package com.brareza.doorehami.items;

/**
 * A category or page row. pageId "-1" marks the "All" row.
 */
public class StickyPageItem {
    /**
     * Order and parent are text, so code that sorts rows or builds a tree from them must parse
     * first. Compared as strings, "10" comes before "9". The "All" row's id is also just text,
     * compared by whatever caller looks for it.
     */
    private String pageId, pageImage, pageModule, pageOrder, pageParent, pageTitle, menuTitle;

    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getPageImage() { return pageImage; }
    public void setPageImage(String pageImage) { this.pageImage = pageImage; }
    public String getPageModule() { return pageModule; }
    public void setPageModule(String pageModule) { this.pageModule = pageModule; }
    public String getPageOrder() { return pageOrder; }
    public void setPageOrder(String pageOrder) { this.pageOrder = pageOrder; }
    public String getPageParent() { return pageParent; }
    public void setPageParent(String pageParent) { this.pageParent = pageParent; }
    public String getPageTitle() { return pageTitle; }
    public void setPageTitle(String pageTitle) { this.pageTitle = pageTitle; }
    public String getMenuTitle() { return menuTitle; }
    public void setMenuTitle(String menuTitle) { this.menuTitle = menuTitle; }
}
