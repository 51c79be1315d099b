package com.brareza.doorehami.items;

/**
 * A comment of a product or article. date is display text; like, deslike and childs are counts;
 * parent is the parent comment id ("0" for a top-level one) and enabled is always true.
 */
public class CommentItem {
    private String id, entryId, author, date, message, like, deslike, childs, parent;
    private boolean enabled;

    public CommentItem(String id, String entryId, String author, String date, String message, String like,
                       String deslike, String childs, String parent, boolean enabled) {
        this.id = id;
        this.entryId = entryId;
        this.author = author;
        this.date = date;
        this.message = message;
        this.like = like;
        this.deslike = deslike;
        this.childs = childs;
        this.parent = parent;
        this.enabled = enabled;
    }

    public String getAuthor() { return author; }
    public String getDate() { return date; }
    public String getMessage() { return message; }
}
