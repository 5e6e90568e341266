/*
 * Shows the unit preferences (distance, altitude, speed, climb rate) in a fragment that replaces
 * the whole content view. The values are the indexes Format.loadUnits reads; settings are pushed
 * to the app whenever the screen pauses.
 */
package activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.rentatec.FlyMeApplication;
import com.rentatec.flyme.R;

public class UnitsOptionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getFragmentManager().beginTransaction().replace(android.R.id.content, new UnitsOptionsFragment()).commit();
    }

    public static class UnitsOptionsFragment extends PreferenceFragment {
        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.activity_units_options);

            BaseActivity.bindPreferenceSummary(findPreference("unit_distance"));
            BaseActivity.bindPreferenceSummary(findPreference("unit_altitude"));
            BaseActivity.bindPreferenceSummary(findPreference("unit_speed"));
            BaseActivity.bindPreferenceSummary(findPreference("unit_vario"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        FlyMeApplication.getInstance().applySettings();

        super.onPause();
    }
}
