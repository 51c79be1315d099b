/*
 * Plain holder for a brand's id, image name, display name and slug, set and read through accessors
 * with no checks.
 */
package com.brareza.doorehami.items;

/**
 * A brand; imageName is a bare file name.
 */
public class BrandItem {
    /**
     * All four values are stored as given.
     */
    private String id, imageName, name, slug;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getImageName() { return imageName; }
    public void setImageName(String imageName) { this.imageName = imageName; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setSlug(String slug) { this.slug = slug; }
}
