/*
 * Shows the unit preferences (distance, altitude, speed, climb rate) the way LivetrackOptionsActivity
 * shows its own: a fragment replacing the whole content view, settings pushed to the app whenever the
 * screen pauses. The values are the indexes Format.loadUnits reads.
 */
package activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.rentatec.flyme.R;

public class UnitsOptionsActivity extends LivetrackOptionsActivity {

    @Override
    protected PreferenceFragment optionsFragment() {
        return new UnitsOptionsFragment();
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
}
