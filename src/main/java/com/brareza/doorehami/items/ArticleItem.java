package com.brareza.doorehami.items;

/**
 * An article of a list or page. date is Unix seconds as text; image is a bare file name, thumb a full URL.
 */
public class ArticleItem {
    private String id, title, thumb, date, subTitle, pageText, image, hit;
    private int comments;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getThumb() { return thumb; }
    public void setThumb(String thumb) { this.thumb = thumb; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getSubTitle() { return subTitle; }
    public void setSubTitle(String subTitle) { this.subTitle = subTitle; }
    public String getPageText() { return pageText; }
    public void setPageText(String pageText) { this.pageText = pageText; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getHit() { return hit; }
    public void setHit(String hit) { this.hit = hit; }
    public void setComments(int comments) { this.comments = comments; }
}
