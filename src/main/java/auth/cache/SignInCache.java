package auth.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInCache {

    /**
     * Guards only creation of the singleton. Reads on an instance use the separate per-instance
     * lock.
     */
    private static final Lock instanceLock = new ReentrantLock();

    private static final String KEY_GOOGLE_SIGN_IN_ACCOUNT = "googleSignInAccount";
    private static final String KEY_GOOGLE_SIGN_IN_ACCOUNT_PREFS = "defaultGoogleSignInAccount";
    private static final String FILE_NAME = "com.google.android.gms.signin";

    @Nullable
    private static SignInCache instance;

    private final Lock lock = new ReentrantLock();
    private final SharedPreferences preferences;

    SignInCache(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gets an instance of this SignInCache to use.
     * If the instance is not yet created, it will be created using the given Context.
     * @param context the app's Context
     * @return the singleton instance of this SignInCache.
     */
    @NonNull
    public static SignInCache getInstance(@NonNull Context context) {
        Preconditions.checkNotNull(context);

        instanceLock.lock();
        try {
            if (instance == null) {
                // Keeps the application context so the singleton does not hold on to an activity.
                // The first caller fixes the instance for the life of the process.
                instance = new SignInCache(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * For example, prefix "googleSignInAccount" and suffix "abc" give "googleSignInAccount:abc".
     */
    private static final String buildKey(String prefKey, String keySuffix) {
        return prefKey + ":" + keySuffix;
    }

    /**
     * Reads the default GoogleSignInAccount from shared preferences, if it has been saved.
     * @return the GoogleSignInAccount, or null.
     */
    @Nullable
    public GoogleSignInAccount getSignInAccount() {
        GoogleSignInAccount account = null;
        // The default entry stores only an account name. The account JSON lives under a second key
        // built from that name.
        String accountName = getString(KEY_GOOGLE_SIGN_IN_ACCOUNT_PREFS);
        // A null or empty name means nothing was saved, so null is returned without a second read.
        if (!TextUtils.isEmpty(accountName)) {
            String accountKey = buildKey(KEY_GOOGLE_SIGN_IN_ACCOUNT, accountName);
            String json = getString(accountKey);
            // Malformed JSON is swallowed and reported as no account.
            try {
                if (json != null) {
                    account = GoogleSignInAccount.zab(json);
                }
            } catch (JSONException jsonException) {
                // Fail and return null
            }
        }
        return account;
    }

    @Nullable
    protected final String getString(@NonNull String key) {
        // Preference reads are serialized under this instance's lock.
        lock.lock();
        try {
            return preferences.getString(key, null);
        } finally {
            lock.unlock();
        }
    }
}
