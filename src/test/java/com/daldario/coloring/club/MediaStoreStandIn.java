package com.daldario.coloring.club;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's media provider, which the Robolectric host lacks: MediaStore's images
 * table in SQLite, each row's bucket named after the last folder of its relative path, its content
 * in a file, and no thumbnails. The tests keep it in memory and the cache folder; the start command keeps it in
 * target/media, so that pages saved in one run show in the next.
 */
public class MediaStoreStandIn extends ContentProvider {

    /**
     * Static because Robolectric constructs the provider itself; install sets it before onCreate
     * reads it. Null means an in-memory database and files in the cache folder.
     */
    private static File folder;

    private SQLiteDatabase db;

    /**
     * Resets folder to null, which would otherwise carry over from an earlier install in the same
     * JVM.
     */
    public static void install() {
        install(null);
    }

    public static void install(File keepIn) {
        folder = keepIn;
        // Registers under MediaStore.AUTHORITY, so resolver calls on MediaStore URIs reach this
        // provider and onCreate runs now.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        if (folder != null) {
            folder.mkdirs();
            // A file database, so rows written in one run are there in the next.
            db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "media.db"), null);
        } else {
            // Lives only as long as this connection.
            db = SQLiteDatabase.create(null);
        }
        // IF NOT EXISTS, because a reopened file database already has the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS images (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT,"
                + " relative_path TEXT, bucket_display_name TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER)");
        // Stream suppliers live on the shadow resolver and are not kept with the database, so
        // every row of a reopened database needs them registered again.
        try (Cursor rows = db.query("images", new String[]{"_id"}, null, null, null, null, null)) {
            while (rows.moveToNext()) {
                registerStreams(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0)));
            }
        }
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A copy, so the caller's values are left untouched.
        ContentValues row = new ContentValues(values);
        String path = values.getAsString(MediaStore.Images.Media.RELATIVE_PATH);
        // File.getName drops a trailing separator: "Pictures/Coloring/" gives "Coloring". A row
        // with no relative path gets a null bucket.
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, path == null ? null : new File(path).getName());
        // MediaStore's date columns hold seconds, not milliseconds.
        long now = System.currentTimeMillis() / 1000;
        row.put(MediaStore.Images.Media.DATE_ADDED, now);
        row.put(MediaStore.Images.Media.DATE_MODIFIED, now);
        // db.insert returns the new row id, or -1 on failure, and that id becomes the item's last
        // path segment.
        Uri item = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, row));
        registerStreams(item);
        return item;
    }

    /** Streams rather than file descriptors, which the host cannot close on Java 17. */
    private void registerStreams(Uri item) {
        // Content file "media-<id>", in the kept folder or the cache folder.
        File file = file(item);
        ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
        // Each call opens a fresh stream; FileOutputStream truncates what an earlier write left.
        resolver.registerOutputStreamSupplier(item, () -> stream(() -> new FileOutputStream(file)));
        resolver.registerInputStreamSupplier(item, () -> stream(() -> new FileInputStream(file)));
    }

    /**
     * Turns the checked exception from opening a file, such as a missing file on read, into an
     * IllegalStateException with it as the cause.
     */
    private static <T> T stream(Callable<T> open) {
        try {
            return open.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // An empty cursor with the requested columns.
        if (uri.getPathSegments().contains("thumbnails")) {
            return new MatrixCursor(projection); // no page has a thumbnail: Glide reads the page itself
        }
        // The URI is not used here: a query on an item URI returns every row that matches the
        // selection.
        return db.query("images", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Selection and args are ignored; only the row whose id is the URI's last segment goes, so
        // the count is 0 or 1. The file's deletion result is not checked.
        file(uri).delete();
        return db.delete("images", "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    private File file(Uri uri) {
        return new File(folder != null ? folder : getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the same type, whatever it names.
        return "image/*";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates change nothing and report no rows.
        return 0;
    }
}
