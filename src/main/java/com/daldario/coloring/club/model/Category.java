package com.daldario.coloring.club.model;

/**
 * A category of the database: a theme of coloring pages, a sticker set or a background set.
 * The fields carry the names of the database's JSON fields.
 */
public class Category {

    /**
     * Field and getter names follow the JSON fields, so renaming them changes the mapping.
     */
    public enum LoadMode { refresh }

    private String id;
    private String uid;
    private String name;
    private String path;
    private String thumb;
    /**
     * isactive is a number as stored, unlike the boolean issticker and isbackground.
     */
    private long isactive;
    private boolean issticker;
    private boolean isbackground;
    private long upvotes;
    private long downvotes;

    public String getId() {
        return id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getThumb() {
        return thumb;
    }

    public long getIsactive() {
        return isactive;
    }

    public boolean getIssticker() {
        return issticker;
    }

    public boolean getIsbackground() {
        return isbackground;
    }

    public long getUpvotes() {
        return upvotes;
    }

    /**
     * The vote setters change the local copy only.
     */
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
