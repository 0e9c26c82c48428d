// Stand-in for Firebase Realtime Database (not served here). Its data is a JSON tree read from the
// file that the system property "coloring.database" names, and empty when it is unset. The README
// and the start command use the small file beside this one, stubs/database.json.
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class FirebaseDatabase {

    public static final String DATA_FILE_PROPERTY = "coloring.database";

    private static FirebaseDatabase instance;

    private final String path;
    private final JsonElement root;

    private FirebaseDatabase(String path) {
        this.path = path;
        this.root = load(path);
    }

    /** The instance for the file that the setting names now; a new setting reads its file anew. */
    public static synchronized FirebaseDatabase getInstance() {
        String path = System.getProperty(DATA_FILE_PROPERTY, "");
        // Unlike Firebase, a changed property swaps the instance; older references keep the old
        // tree.
        if (instance == null || !instance.path.equals(path)) {
            instance = new FirebaseDatabase(path);
        }
        return instance;
    }

    private static JsonElement load(String path) {
        if (path.isEmpty()) {
            return new JsonObject();
        }
        try (Reader reader = new FileReader(path)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the database file " + path, e);
        }
    }

    /** The JSON tree lives in memory only; there is nothing to persist. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(root);
    }
}
