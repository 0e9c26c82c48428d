// Stand-in for Firebase Realtime Database (not served here): one child of the JSON tree.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class DataSnapshot {

    private static final Gson GSON = new Gson();

    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** Fills a model class from the child's JSON fields, matched by field name. */
    public <T> T getValue(Class<T> type) {
        return GSON.fromJson(value, type);
    }
}
