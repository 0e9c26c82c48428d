package com.daldario.coloring.club.model;

/**
 * A category name in one language. The fields carry the names of the database's JSON fields.
 */
public class TranslationItem {

    /**
     * These values are read only; they come from the JSON.
     */
    private String categoryid;
    private String language;
    private String translated;

    public String getCategoryid() {
        return categoryid;
    }

    public String getLanguage() {
        return language;
    }

    public String getTranslated() {
        return translated;
    }
}
