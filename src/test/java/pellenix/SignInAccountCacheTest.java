/*
 * Checks that SignInAccountCache reads the account that Google sign-in keeps in shared
 * preferences. There, a default key names an account id and a second key holds that account's
 * JSON. The cache must return null both when nothing is stored and when the stored text is not
 * JSON.
 */
package pellenix;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInAccountCacheTest {

    @Test
    public void readsBackTheStoredAccountOrNothing() {
        Application app = RuntimeEnvironment.getApplication();
        SignInAccountCache cache = SignInAccountCache.getInstance(app);
        assertNull(cache.getSavedAccount());

        app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                .putString("defaultGoogleSignInAccount", "123")
                .putString("googleSignInAccount:123", "{\"id\":\"123\",\"email\":\"pilot@example.org\"}")
                .commit();
        // The earlier null result must not stick: the account written afterwards has to be found.
        assertEquals("pilot@example.org", cache.getSavedAccount().getEmail());
        assertEquals("123", cache.getSavedAccount().getId());

        app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                .putString("googleSignInAccount:123", "not json").commit();
        assertNull(cache.getSavedAccount());
    }
}
