/*
 * Exercises two activity-result contracts. RequestPermissionsContract must carry the asked
 * permissions in the AndroidX permissions extra and turn the reply's grant codes into a map of
 * booleans. It must also answer at once when every permission is already held.
 * IntentPassthroughContract must hand its intent through unchanged and wrap the result, which one
 * test feeds back to an AccountsActivity through Robolectric's activity shadow.
 */
package result.contract;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import activities.AccountsActivity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResultContractsTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String CAMERA = Manifest.permission.CAMERA;

    @Test
    public void permissionsReplyBecomesAMapOfGrantedFlags() {
        RequestPermissionsContract c = new RequestPermissionsContract();
        Intent ask = c.createIntent(RuntimeEnvironment.getApplication(), new String[] {FINE, CAMERA});
        String[] asked = ask.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        assertArrayEquals(new String[] {FINE, CAMERA}, asked);

        Intent reply = new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", asked)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[] {0, -1});
        Map granted = c.parseResult(Activity.RESULT_OK, reply);
        assertEquals(Boolean.TRUE, granted.get(FINE));
        assertEquals(Boolean.FALSE, granted.get(CAMERA));
        // A cancelled reply and a missing intent both give an empty map rather than failing.
        assertTrue(c.parseResult(Activity.RESULT_CANCELED, reply).isEmpty());
        assertTrue(c.parseResult(Activity.RESULT_OK, null).isEmpty());
    }

    @Test
    public void permissionsAlreadyHeldAnswerAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's application shadow now reports FINE as granted, while CAMERA stays denied.
        Shadows.shadowOf(app).grantPermissions(FINE);
        RequestPermissionsContract c = new RequestPermissionsContract();

        ActivityResultContract.SynchronousResult now = c.getSynchronousResult(app, new String[] {FINE});
        assertNotNull(now);
        assertEquals(Boolean.TRUE, ((Map) now.getValue()).get(FINE));
        // With CAMERA not held there is no synchronous answer, so the request would have to be
        // launched.
        assertNull(c.getSynchronousResult(app, new String[] {FINE, CAMERA}));
        assertTrue(((Map) c.getSynchronousResult(app, new String[0]).getValue()).isEmpty());
    }

    /**
     * Runs under the app's own application class rather than the bare Application configured for
     * the rest of the class.
     */
    @Test
    @Config(application = com.rentatec.flyme.AppFlyMe.class)
    public void aContractLaunchesFromAnActivityOfTheAppAndItsResultComesBack() {
        ActivityController<AccountsActivity> c = Robolectric.buildActivity(AccountsActivity.class).create();
        List<ActivityResult> results = new ArrayList<>();
        // AndroidX throws if registerForActivityResult is called once the activity has reached
        // STARTED, so the call sits between create() and start().
        ActivityResultLauncher<Object> pick = c.get().registerForActivityResult(new IntentPassthroughContract(),
                r -> results.add((ActivityResult) r));
        c.start().resume();

        pick.launch(new Intent("some.ACTION"));
        // The shadow records the launched intent instead of starting anything; receiveResult then
        // routes a result for that intent back to the registered callback.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals("some.ACTION", started.intent.getAction());
        Shadows.shadowOf(c.get()).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("igcname", "a.igc"));
        assertEquals("a.igc", results.get(0).getData().getStringExtra("igcname"));
    }

    @Test
    public void intentIsPassedThroughAndResultWrapped() {
        IntentPassthroughContract c = new IntentPassthroughContract();
        Intent in = new Intent("some.ACTION");
        // createIntent must return the very instance it is given, not a copy.
        assertSame(in, c.createIntent(RuntimeEnvironment.getApplication(), in));
        Intent data = new Intent().putExtra("igcname", "a.igc");
        ActivityResult r = c.parseResult(Activity.RESULT_OK, data);
        assertEquals(Activity.RESULT_OK, r.getResultCode());
        assertEquals("a.igc", r.getData().getStringExtra("igcname"));
    }
}
