/*
 * Tests two parts of the extra options screen: posting the error log to the server, and choosing
 * an external device model that needs Bluetooth permissions. The first test writes a known line to
 * the log, clicks the post preference, and waits for both the upload and an ok dialog naming the
 * stored file. The second calls the model's change listener, then answers the permission request
 * by hand, first as cancelled and then as granted.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;
import com.rentatec.Settings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OtherOptionsActivityTest {
    @Rule public AppTestSupport.Server server = new AppTestSupport.Server();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApp();
    }

    @Test
    public void postingTheErrorLogSendsItsTextAndShowsTheAnswer() throws Exception {
        // The log gets a known line so the uploaded file can be matched to it.
        Files.write(new File(FlyMeApplication.getErrorLogPath()).toPath(), "boom at line 7\n".getBytes("UTF-8"));
        OtherOptionsActivity options = Robolectric.buildActivity(OtherOptionsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) options.getFragmentManager().findFragmentById(android.R.id.content);
        Preference post = fragment.findPreference("post_error_log");
        post.getOnPreferenceClickListener().onPreferenceClick(post);

        File received = server.received("post-error-log");
        // The upload and the answer both arrive after the click returns, so both are awaited
        // together.
        AppTestSupport.waitFor(() -> received.exists() && AppTestSupport.dialogMessages().stream().anyMatch(m -> m.startsWith("ok ")));
        File[] logs = received.listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("boom at line 7"));
        // The ok message must name the stored file, which ties the answer to this upload.
        assertTrue(AppTestSupport.dialogMessages().stream().anyMatch(m -> m.startsWith("ok ") && m.contains(logs[0].getName())));
    }

    @Test
    public void aModelChosenBeforeBluetoothIsAllowedIsConnectedAndShownOnlyOnceGranted() {
        OtherOptionsActivity options = Robolectric.buildActivity(OtherOptionsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) options.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference model = (ListPreference) fragment.findPreference("external_devmodel");
        // The listener refuses the change while it asks for permission, so nothing is stored yet.
        assertFalse(model.getOnPreferenceChangeListener().onPreferenceChange(model, "40")); // asks first

        // A cancelled request comes back with empty arrays, so the stored model must stay 0.
        options.onRequestPermissionsResult(99124, new String[0], new int[0]); // the request was cancelled
        assertEquals(0, Settings.getExternalDevModel());

        String[] asked = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        shadowOf(options.getApplication()).grantPermissions(asked);
        // Once both permissions are granted, the pending choice 40 is stored and the preference
        // shows it, with no second change by the user.
        options.onRequestPermissionsResult(99124, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(40, Settings.getExternalDevModel());
        assertEquals("40", model.getValue());
    }
}
