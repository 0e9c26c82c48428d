/*
 * Reads and writes the app's flags and strings in one private SharedPreferences file through
 * static helpers, fetching the file by name on each call. Setters go through putBoolean or
 * putString. Getters give a default when a key is absent: false for flags, "No Subscription" for
 * the subscription name.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, one SharedPreferences file. Nothing reads as paid unless a purchase path set it.
 */
public class Prefs {

    /**
     * Every read and write uses this name, so changing it leaves all stored values unreadable.
     */
    private static final String FILE = "coloring_club_prefs";

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file to this app. getSharedPreferences returns the same cached
        // instance for a name within a process, so repeated calls are cheap.
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        // apply() changes the in-memory value at once, so the next read sees it. It writes to disk
        // in the background and reports no failure.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean isSubscribed(Context context) {
        // Reads false until setSubscribed(true) has stored the flag.
        return prefs(context).getBoolean("subscribed", false);
    }

    public static void setSubscribed(Context context, boolean value) {
        putBoolean(context, "subscribed", value);
    }

    public static boolean isMember(Context context) {
        return prefs(context).getBoolean("member", false);
    }

    public static void setMember(Context context, boolean value) {
        putBoolean(context, "member", value);
    }

    /**
     * "premium", "purchase" and "purchased" are keys separate from "subscribed" and "member", and
     * each reads false when absent.
     */
    public static boolean hasPremium(Context context) {
        return prefs(context).getBoolean("premium", false);
    }

    public static boolean hasPurchase(Context context) {
        return prefs(context).getBoolean("purchase", false);
    }

    public static boolean isPurchased(Context context) {
        return prefs(context).getBoolean("purchased", false);
    }

    public static String getProductId(Context context) {
        return prefs(context).getString("product_id", "");
    }

    public static void setProductId(Context context, String value) {
        putString(context, "product_id", value);
    }

    public static String getPurchaseToken(Context context) {
        return prefs(context).getString("purchase_token", "");
    }

    public static void setPurchaseToken(Context context, String value) {
        putString(context, "purchase_token", value);
    }

    public static String getSubscriptionName(Context context) {
        // This text is returned while no name has been stored.
        return prefs(context).getString("subscription_name", "No Subscription");
    }

    public static void setSubscriptionName(Context context, String value) {
        putString(context, "subscription_name", value);
    }

    public static void setSubscriptionStatus(Context context, String value) {
        putString(context, "subscription_status", value);
    }

    public static void setOfferToken(Context context, String plan, String token) {
        // Each plan has its own key: plan "monthly" is stored under "offer_token_monthly", and
        // setting the same plan again overwrites it.
        putString(context, "offer_token_" + plan, token);
    }

    public static void setAllowImagesFromInternet(Context context, boolean value) {
        putBoolean(context, "allow_images_from_internet", value);
    }

    public static void setAppIsFree(Context context, boolean value) {
        putBoolean(context, "app_is_free", value);
    }

    public static void setCanDownload(Context context, boolean value) {
        putBoolean(context, "can_download", value);
    }

    public static void setSessionActive(Context context, boolean value) {
        putBoolean(context, "session_active", value);
    }

    public static void setStickerAdded(Context context, boolean value) {
        putBoolean(context, "sticker_added", value);
    }

    public static void setStickerCategoryOpened(Context context, boolean value) {
        putBoolean(context, "sticker_category_opened", value);
    }
}
