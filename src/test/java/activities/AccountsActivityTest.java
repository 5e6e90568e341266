/*
 * Checks that turning on live tracking with no account sends the pilot to the accounts screen, and
 * that saving a username and password there stores the account and starts an active pilot
 * registry. The test calls the options screen's preference listener by hand and catches the intent
 * it starts. It then builds the accounts activity from that intent, fills its fields and presses
 * OK. The server rule stays in place for the whole test.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.EditText;

import com.rentatec.AppTestSupport;
import com.rentatec.FlightRun;
import com.rentatec.FlyMeApplication;
import com.rentatec.Settings;
import com.rentatec.flyme.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {
    @Rule
    public AppTestSupport.Server server = new AppTestSupport.Server();

    @Test
    public void enablingLivetrackWithoutAccountOpensAccountsAndSavingOneStartsTracking() throws Exception {
        new FlightRun();

        ActivityController<OptionsActivity> options = Robolectric.buildActivity(OptionsActivity.class).setup();
        PreferenceFragment fragment = (PreferenceFragment) options.get().getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference enable = (CheckBoxPreference) fragment.findPreference("enable_livetrack");
        // The listener must return true, so the change is accepted even with no account yet.
        // Calling the listener does not change the checkbox, so the checked state is set by hand
        // on the next line.
        assertTrue(enable.getOnPreferenceChangeListener().onPreferenceChange(enable, true)); // the tap
        enable.setChecked(true);
        Intent opened = shadowOf(options.get()).getNextStartedActivity();
        assertEquals(AccountsActivity.class.getName(), opened.getComponent().getClassName());
        options.pause(); // leaving applies the settings

        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, opened).setup().get();
        FlightRun.idle(1);
        // No account is saved yet, so the cancel button must offer to continue unregistered.
        assertEquals(accounts.getString(R.string.continue_unregistered),
                ((Button) accounts.findViewById(R.id.dialogButtonCancel)).getText().toString());
        ((EditText) accounts.findViewById(R.id.username)).setText("me");
        ((EditText) accounts.findViewById(R.id.password)).setText("pw");
        accounts.clickOk(null);

        assertEquals("me", Settings.getUserUsername("rentatec"));
        // The registry appears only after the save, so the test polls until it exists and reports
        // loaded before checking that it is active.
        AppTestSupport.waitFor(() -> FlyMeApplication.pilotRegistry != null && FlyMeApplication.pilotRegistry.isLoaded());
        assertTrue(FlyMeApplication.pilotRegistry.isActive());
    }
}
