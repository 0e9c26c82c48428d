/*
 * Android Application subclass that, at startup, caches the display size, creates the
 * Pictures/ColoredPages folder, builds a shared S3 client from Cognito credentials and turns on
 * Firebase offline persistence. Screens read the results through static getters, so those return
 * zero or null until onCreate has run. The static helpers save bitmaps as images through
 * MediaStore, list or delete images by the bucket names ColoredPages and CustomPages, and clear
 * Glide's disk cache off the main thread. A listener can replace the toast shown after the cache
 * is cleared.
 */
package com.daldario.coloring.club;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import model.ColoredPageItem;
import model.CustomPageItem;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.bumptech.glide.Glide;
import com.google.firebase.database.FirebaseDatabase;

import dialog.LoadingDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All helpers are static, so screens call them without a reference to the Application instance;
 * the instance itself only runs onCreate and onTerminate.
 */
public class MyApplication extends Application {
    /**
     * Pixel width of the default display, measured once in onCreate; the half and quarter getters
     * derive from it by integer division.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Absolute path of Pictures/ColoredPages, resolved in onCreate; resolving it also creates the
     * folder.
     */
    private static String coloredPagesPath;//彩图保存使用文件夹名

    /**
     * Built by createS3Client during onCreate and set back to null in onTerminate, so getS3Client
     * returns null outside that span.
     */
    private static AmazonS3Client s3Client;

    /**
     * When set, clearCache calls this instead of showing the success toast; it stays registered
     * until someone overwrites it.
     */
    public static CacheClearListener cacheClearListener;

    /**
     * Returns true only when the bitmap reached storage. On API 29+ a MediaStore row is inserted
     * with the name, MIME type and relative path Pictures/<folderName>, and the pixels are
     * streamed to that row's URI. Below 29 the file goes to <external root>/<folderName>/<name>,
     * outside Pictures, and its path is registered. Example: name "a.png" and folderName
     * "ColoredPages" give Pictures/ColoredPages/a.png on API 29+. Any caught exception makes it
     * return false.
     */
    public static boolean saveImage(Bitmap bmp, Context context,String name,String folderName) {

        // The RELATIVE_PATH column used below exists only from API 29, so older devices take the
        // direct-file branch.
        if (Build.VERSION.SDK_INT >= 29) {
            System.out.println("build is Q and over");
            try {
                ContentValues values = new ContentValues();
                //display_name 表示保存到本地后，图片的名字
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
                //mime_type 是保存图片的格式
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                //保存图片到用户下的Pictures文件夹下
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folderName);

                //通过ContentResolver把图片保存到本地并且广播出去
                Uri imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // 插入失败时创建 DCIM/Camera 文件夹后重试
                if (imageUri == null) {
                    // The fallback only creates the DCIM/Camera folder. The retried insert still
                    // uses the same values, including the Pictures relative path.
                    File file = Environment.getExternalStorageDirectory();
                    if (file != null) {
                        File newFile = new File(file, "DCIM/Camera");
                        if (!newFile.exists()) {
                            //创建路径
                            newFile.mkdirs();
                            // The second insert runs only when DCIM/Camera did not already exist.
                            // If the folder was there, imageUri stays null and the write below fails
                            // into the catch.
                            imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }
                }
                //再把bitmap写入imageUri对象对应的地址
                OutputStream outputStream = context.getContentResolver().openOutputStream(imageUri);
                // The file is written as PNG at quality 100, which PNG ignores, even though the
                // row declares image/jpeg. If imageUri is still null here, openOutputStream throws
                // and the catch makes the method return false.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //保存图片到指定文件夹
            File folder = new File(Environment.getExternalStorageDirectory().toString() + "/" + folderName);
            // The result of mkdirs is not checked. If the folder still cannot be made,
            // FileOutputStream throws FileNotFoundException, which is caught and leads to false.
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File imageFile = new File(folder, name);
            try {
                FileOutputStream outputStream = new FileOutputStream(imageFile);
                // A failed write is neither registered nor reported as saved.
                if (!compressToStream(bmp, outputStream)) {
                    return false;
                }
                //获取ContentResolver对象
                ContentResolver localContentResolver = context.getContentResolver();
                //相片的描述
                ContentValues localContentValues = new ContentValues();
                // Registering the absolute path lets the media store index the file under a bucket
                // named after its parent folder, which is what the bucket-name queries below match
                // on.
                localContentValues.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
                // The insert result is ignored here.
                localContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an exception is caught in either branch.
        return false;
    }

    /**
     * Example: a width of 1080 gives 540, and 1081 also gives 540 because the division truncates.
     */
    public static int getHalfScreenWidth() {
        return screenWidth / 2;
    }

    /**
     * Example: 1080 gives 270, and 1083 also gives 270.
     */
    public static int getQuarterScreenWidth() {
        return screenWidth / 4;
    }

    /**
     * Runs in three steps on an AsyncTask. onPreExecute shows the loading dialog on the UI thread,
     * doInBackground clears Glide's disk cache off the main thread as Glide requires, and
     * onPostExecute reports the result. The anonymous task holds the activity until it finishes,
     * which is what the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    public static void clearCache(Activity activity) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                Glide.get(activity).clearDiskCache();
                try {
                    // Keeps the dialog up for at least a second after the cache is cleared. An
                    // interruption is only logged, and the task still goes on to onPostExecute.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                LoadingDialog.show(activity, null);
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // When a listener is registered, its callback replaces the toast. The dialog is
                // dismissed in both cases.
                if (cacheClearListener != null) {
                    cacheClearListener.onCacheCleared();
                    LoadingDialog.dismiss(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.clearcachesuccess),Toast.LENGTH_SHORT).show();
                }
                LoadingDialog.dismiss(activity);
            }
        }.execute();

    }

    /**
     * Deletes every image whose bucket name matches "ColoredPages". LIKE without wildcards acts as
     * an equality test that ignores ASCII case. Each row is removed through deleteImage, so one
     * failed delete is logged and the loop moves on to the next ID.
     */
    @SuppressLint("Range")
    public static void deleteColoredPages(Context context) {
        Cursor cursor;
        String col[] = {MediaStore.Images.Media._ID};
        String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " like ?";
        String selectionArgs[] = new String[]{"ColoredPages"};
        cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, col, where, selectionArgs, null);
        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(idColumn);
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            deleteImage(uri, context);
        }
        cursor.close();
    }

    /**
     * Same as deleteColoredPages, but for the "CustomPages" bucket that createNewImageFile writes
     * into.
     */
    @SuppressLint("Range")
    public static void deleteCustomPages(Context context) {
        Cursor cursor;
        String col[] = {MediaStore.Images.Media._ID};
        String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " like ?";
        String selectionArgs[] = new String[]{"CustomPages"};
        cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, col, where, selectionArgs, null);
        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(idColumn);
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            deleteImage(uri, context);
        }
        cursor.close();
    }

    /**
     * Deleting a single-item URI with no selection removes just that row. Returns true even when
     * no row was deleted, and false only when delete throws, for example with a SecurityException.
     */
    public static boolean deleteImage(Uri uri, Context context) {
        try {
            context.getContentResolver().delete(uri,
                    null,
                    null);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Resolving the directory creates it if needed, so this call also has that side effect.
     */
    private static String getColoredPagesPath() {
        File dir = getColoredPagesDir();
        return dir.getAbsolutePath();
    }

    private static String getCustomPagesPath() {
        File dir = getCustomPagesDir();
        return dir.getAbsolutePath();
    }

    /**
     * Prefers the public Pictures directory. If a plain file occupies that path, the file is
     * deleted and the directory is created in its place. If mkdirs also fails, the root of
     * external storage is returned instead, and callers then put their subfolders there.
     */
    private static File getPicturesDirectory() {
        File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (picturesDirectory.isDirectory()) {
            return picturesDirectory;
        } else if (picturesDirectory.isFile()) {
            picturesDirectory.delete();
        }
        if (picturesDirectory.mkdirs()) {
            return picturesDirectory;
        }
        return Environment.getExternalStorageDirectory();
    }

    /**
     * mkdirs is not checked, so the returned File may name a folder that does not exist.
     */
    private static File getColoredPagesDir() {
        File pictureDirectory = getPicturesDirectory();
        File coloredPagesDir = new File(pictureDirectory, "ColoredPages");
        if (!coloredPagesDir.exists()) {
            coloredPagesDir.mkdirs();
        }
        return coloredPagesDir;
    }

    /**
     * Public because callers outside this class need the folder; createNewImageFile also builds
     * paths under it.
     */
    public static File getCustomPagesDir() {
        File pictureDirectory = getPicturesDirectory();
        File customPagesDir = new File(pictureDirectory, "CustomPages");
        if (!customPagesDir.exists()) {
            customPagesDir.mkdirs();
        }
        return customPagesDir;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Returns only the language part of the default locale, for example "en" for English (United
     * States).
     */
    public static String getLanguageCode(){
        return Locale.getDefault().getLanguage();
    }

    /**
     * Uppercases the first character and each character that follows a space, and lowercases the
     * rest. Example: "hELLO wORLD" becomes "Hello World", and "a  b" becomes "A  B". An empty
     * input returns "", and null throws NullPointerException.
     */
    public static String toTitleCase(String input) {
        StringBuilder titleCase = new StringBuilder();
        boolean nextTitleCase = false;
        for (int i = 0; i < input.length(); i++) {
            if (nextTitleCase) {
                titleCase.append(input.toUpperCase().charAt(i));
            } else {
                if (i == 0)
                    titleCase.append(input.toUpperCase().charAt(i));
                else
                    titleCase.append(input.toLowerCase().charAt(i));
            }
            // The flag is set from the original character, so only a plain space starts a new
            // word; tabs and other separators do not.
            nextTitleCase = input.charAt(i) == ' ';
        }
        return titleCase.toString();
    }


    /**
     * The name is the current epoch milliseconds plus ".jpg", for example 1700000000000.jpg,
     * inside Pictures/CustomPages. The folder is created, but the file is not. Two calls in the
     * same millisecond return the same path.
     */
    public static File createNewImageFile() {
        return new File(getCustomPagesPath(), System.currentTimeMillis() + ".jpg");
    }

    public static AmazonS3Client getS3Client() {
        return s3Client;
    }


    /**
     * Measured with the given context once at startup and never refreshed, so the value reflects
     * the orientation the app launched in.
     */
    private static int computeScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Same measurement as computeScreenHeight but for width. It is an instance method, while the
     * height helper is static.
     */
    private int computeScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Returns images in the ColoredPages bucket, newest first by DATE_ADDED. A null context or a
     * null cursor gives an empty list. Each item gets the display name, a content URI string,
     * DATE_MODIFIED (which MediaStore keeps in seconds) both as text and as a long, and the size
     * in bytes.
     */
    @SuppressLint("Range")
    public static List<ColoredPageItem> getColoredPages(Context context) {

        List<ColoredPageItem> coloredPages = new ArrayList<>();

        if (context != null) {
            Cursor cursor;
            String col[] = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED};
            String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " like ?";
            String selectionArgs[] = new String[]{"ColoredPages"};
            Uri collection;
            // The query goes to the primary external volume on API 29+, but the item URIs below
            // are always built on EXTERNAL_CONTENT_URI.
            if (Build.VERSION.SDK_INT >= 29) {
                collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            cursor = context.getContentResolver().query(collection, col, where, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");

            if (cursor != null) {
                try {
                    int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    int imgName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                    int imgSize = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                    int imgModifiedDate = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);

                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(idColumn);
                        String imgname = cursor.getString(imgName);
                        int isize = cursor.getInt(imgSize);
                        long modifieddate = cursor.getLong(imgModifiedDate);
                        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        coloredPages.add(new ColoredPageItem(imgname, uri.toString(), String.valueOf(modifieddate), modifieddate, isize));
                    }
                } finally {
                    cursor.close();
                }
            }

        }
        return coloredPages;
    }

    /**
     * Mirrors getColoredPages for the CustomPages bucket, with the same sort order and item
     * fields. Here the cursor is closed in the finally block.
     */
    @SuppressLint("Recycle")
    public static List<CustomPageItem> getCustomPages(Context context) {
        List<CustomPageItem> customPages = new ArrayList<>();
        if (context != null) {
            Cursor cursor;
            String[] colColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED};
            String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " like ?";
            String[] selectionArgs = new String[]{"CustomPages"};
            Uri collection;
            if (Build.VERSION.SDK_INT >= 29) {
                collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            cursor = context.getContentResolver().query(collection, colColumns, where, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");

            try {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int imgName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                int imgSize = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                int imgModifiedDate = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idColumn);
                    String imgname = cursor.getString(imgName);
                    int isize = cursor.getInt(imgSize);
                    long modifieddate = cursor.getLong(imgModifiedDate);
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    customPages.add(new CustomPageItem(imgname, uri.toString(), String.valueOf(modifieddate), modifieddate, isize));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return customPages;
    }

    /**
     * Builds a caching Cognito provider for the identity pool in US_EAST_2 and hands it to
     * createS3Client. The pool region and the client region are the same.
     */
    private void initCredentials() {
        // Initialize the Amazon Cognito credentials provider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                this,
                "us-east-2:00000000-0000-0000-0000-000000000000", // Identity Pool ID
                Regions.US_EAST_2 // Region
        );
        createS3Client(credentialsProvider);
    }

    /**
     * Replaces the shared static client, so calling it again swaps the client for every caller of
     * getS3Client. The region is given in the constructor and set again by setRegion.
     */
    public void createS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
            // Create an S3 client
            s3Client = new AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_EAST_2));

            // Set the region of your S3 bucket
            s3Client.setRegion(Region.getRegion(Regions.US_EAST_2));
    }

    /**
     * Order matters: the folder path depends on getPicturesDirectory, and Firebase persistence
     * must be enabled before any database reference is created, so it is done here before any
     * screen runs. The result of getLanguageCode is discarded.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        screenWidth = computeScreenWidth(this);

        screenHeight = computeScreenHeight(this);

        coloredPagesPath = getColoredPagesPath();

        MyApplication.getLanguageCode();

        // Initialize the Amazon Cognito credentials provider
        initCredentials();

        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    }

    /**
     * Drops the shared client, so getS3Client returns null afterwards.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        if (s3Client != null){
            s3Client = null;
        }
    }

    /**
     * Closes the stream after a successful compress. Returns false for a null stream or any
     * exception, and the exception is swallowed without a log.
     */
    private static boolean compressToStream(Bitmap bitmap, OutputStream outputStream) {

        if (outputStream != null) {
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Saves the bitmap the same way saveImage does, but returns the content URI so the caller can
     * open or share the image. Returns null on any caught exception. Below API 29 it returns the
     * result of the path-registration insert, which can itself be null even after the file was
     * written.
     */
    public static Uri saveImageUri(Bitmap bmp, Context context, String name, String folderName) {

        if (Build.VERSION.SDK_INT >= 29) {
            System.out.println("build is Q and over");
            try {
                ContentValues values = new ContentValues();
                //display_name 表示保存到本地后，图片的名字
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
                //mime_type 是保存图片的格式
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                //保存图片到用户下的Pictures文件夹下
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folderName);

                //通过ContentResolver把图片保存到本地并且广播出去
                Uri imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // 插入失败时创建 DCIM/Camera 文件夹后重试
                if (imageUri == null) {
                    File file = Environment.getExternalStorageDirectory();
                    if (file != null) {
                        File newFile = new File(file, "DCIM/Camera");
                        if (!newFile.exists()) {
                            //创建路径
                            newFile.mkdirs();
                            imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }
                }
                //再把bitmap写入imageUri对象对应的地址
                OutputStream outputStream = context.getContentResolver().openOutputStream(imageUri);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
                return imageUri;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //保存图片到指定文件夹
            File folder = new File(Environment.getExternalStorageDirectory().toString() + "/" + folderName);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File imageFile = new File(folder, name);
            try {
                FileOutputStream outputStream = new FileOutputStream(imageFile);
                // The file is registered only after the bitmap was written and the stream closed.
                if (compressToStream(bmp, outputStream)) {
                    //获取ContentResolver对象
                    ContentResolver localContentResolver = context.getContentResolver();
                    //相片的描述
                    ContentValues localContentValues = new ContentValues();
                    localContentValues.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
                    return localContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes the bitmap as PNG over whatever the URI currently holds, for example a URI returned
     * earlier by saveImageUri. Any exception, including a failure to open the URI, is logged and
     * gives false.
     */
    public static boolean writeBitmapToUri(Bitmap bmp, Context context, Uri uri) {

        boolean success = false;

        try {

            OutputStream outputStream = context.getContentResolver().openOutputStream(uri);

            bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            outputStream.close();

            success = true;

        } catch (Exception e) {

            e.printStackTrace();

        }

        return success;

    }

    /**
     * Called on the UI thread from clearCache's onPostExecute once Glide's disk cache has been
     * cleared.
     */
    public interface CacheClearListener {
        void onCacheCleared();
    }


}
