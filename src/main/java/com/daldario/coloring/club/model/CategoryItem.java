/*
 * Holds one page or sticker record; of its seven fields only key and the two vote counts have
 * setters, and the rest keep the values the object was filled with.
 */
package com.daldario.coloring.club.model;

/**
 * A page or a sticker of a category. The fields carry the names of the database's JSON fields.
 */
public class CategoryItem {

    private String key;
    private String categoryid;
    private String filename;
    private long isactive;
    private long isfree;
    private long upvotes;
    private long downvotes;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCategoryid() {
        return categoryid;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * isactive, like isfree, is a long rather than a boolean, so callers compare it with a number.
     */
    public long isIsactive() {
        return isactive;
    }

    public long getIsfree() {
        return isfree;
    }

    public long getUpvotes() {
        return upvotes;
    }

    public void setUpvotes(long upvotes) {
        this.upvotes = upvotes;
    }

    public long getDownvotes() {
        return downvotes;
    }

    public void setDownvotes(long downvotes) {
        this.downvotes = downvotes;
    }
}
