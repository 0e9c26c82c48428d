// Stand-in for Firebase Realtime Database (not served here): a query over the children of one node
// of the JSON tree, with the ordering and equality filter that the app uses.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class Query {

    /** The attached listeners: one that is removed hears no more events. */
    private static final Set<ChildEventListener> listening = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    protected final JsonElement node;
    private final String orderBy;
    private final JsonPrimitive equal;

    Query(JsonElement node, String orderBy, JsonPrimitive equal) {
        this.node = node;
        this.orderBy = orderBy;
        this.equal = equal;
    }

    public Query orderByChild(String path) {
        return new Query(node, path, equal);
    }

    public Query equalTo(double value) {
        return new Query(node, orderBy, new JsonPrimitive(value));
    }

    public Query equalTo(String value) {
        return new Query(node, orderBy, new JsonPrimitive(value));
    }

    /** Calls onChildAdded for each matching child, on the main thread, as the real client does. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        // Children are read once, now; later changes never reach the listener, unlike Firebase.
        List<DataSnapshot> children = children();
        listening.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!listening.contains(listener)) {
                return;
            }
            String previous = null;
            for (DataSnapshot child : children) {
                listener.onChildAdded(child, previous);
                previous = child.getKey();
            }
        });
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        listening.remove(listener);
    }

    private List<DataSnapshot> children() {
        List<Map.Entry<String, JsonElement>> entries = new ArrayList<>();
        if (node != null && node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : node.getAsJsonObject().entrySet()) {
                // JsonPrimitive compares numbers by value, so 1d matches a stored 1
                if (equal == null || equal.equals(field(entry.getValue()))) {
                    entries.add(entry);
                }
            }
        }
        // Sorted by key even after orderByChild; Firebase sorts by that child's value first.
        entries.sort(Map.Entry.comparingByKey());
        List<DataSnapshot> snapshots = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : entries) {
            snapshots.add(new DataSnapshot(entry.getKey(), entry.getValue()));
        }
        return snapshots;
    }

    private JsonElement field(JsonElement child) {
        if (orderBy == null || !child.isJsonObject()) {
            return child;
        }
        return ((JsonObject) child).get(orderBy);
    }
}
