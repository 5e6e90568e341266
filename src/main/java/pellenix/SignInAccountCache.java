/*
 * Reads the stored default sign-in account from the private SharedPreferences file
 * com.google.android.gms.signin through a process-wide singleton. The account is found in two
 * steps: a default-account id, then a JSON string stored under a key built from that id. Reads go
 * through a per-instance lock.
 */
package pellenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import util.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * A helper class for the stored sign-in account.
 */
public class SignInAccountCache {

    private static SignInAccountCache instance;

    private static final Lock instanceLock = new ReentrantLock();

    /**
     * The Lock to synchronize access to the state.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * The SharedPreferences to persist the cache state.
     */
    private final SharedPreferences preferences;



    SignInAccountCache(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * Retrieves the single instance, creating it if necessary.
     */
    public static SignInAccountCache getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                // Only the first call's context is used, and only its application context, to open
                // the preferences; later calls return the same instance.
                instance = new SignInAccountCache(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Joins the two parts with a colon into a presized builder, e.g. googleSignInAccount and 123
     * give googleSignInAccount:123 with capacity 19+1+3=23; a null userId becomes the text null.
     */
    private static final String buildKey(String key, String userId) {
        int userIdLength = String.valueOf(userId).length();
        return new StringBuilder(key.length() + 1 + userIdLength).append(key).append(":").append(userId).toString();
    }

    /**
     * Retrieves the saved GoogleSignInAccount.
     *
     * @return null if there is no saved account.
     */
    public GoogleSignInAccount getSavedAccount() {
        String defaultAccount = getString("defaultGoogleSignInAccount");
        GoogleSignInAccount googleSignInAccount = null;
        // A missing or empty default id, a missing account entry, or a JSONException from
        // GoogleSignInAccount.fromJson all give null.
        if (!TextUtils.isEmpty(defaultAccount)) {
            String googleSignInAccountJson = getString(buildKey("googleSignInAccount", defaultAccount));
            if (googleSignInAccountJson != null) {
                try {
                    googleSignInAccount = GoogleSignInAccount.fromJson(googleSignInAccountJson);
                } catch (JSONException jsonException) {
                    // nothing to do.
                }
            }
        }

        return googleSignInAccount;
    }

    protected final String getString(String key) {
        lock.lock();
        try {
            // Returns null when the key is absent.
            return preferences.getString(key, null);
        } finally {
            lock.unlock();
        }
    }


}
