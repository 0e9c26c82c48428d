// Stand-in for Firebase Realtime Database (not served here): a node of the JSON tree.
package com.google.firebase.database;

import com.google.gson.JsonElement;

public class DatabaseReference extends Query {

    DatabaseReference(JsonElement node) {
        super(node, null, null);
    }

    public DatabaseReference child(String path) {
        // Path is one key; Firebase splits slashes.
        JsonElement child = node != null && node.isJsonObject() ? node.getAsJsonObject().get(path) : null;
        return new DatabaseReference(child);
    }
}
