/*
 * Shows the live-tracking preferences from an XML resource in a fragment that replaces the whole
 * content view. The interval and visibility entries show their current values as summaries, and
 * settings are pushed to the app whenever the screen pauses.
 */
package activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.rentatec.FlyMeApplication;
import com.rentatec.flyme.R;

public class LivetrackOptionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getFragmentManager().beginTransaction().replace(android.R.id.content, optionsFragment()).commit();

	}

	/** The preferences shown (UnitsOptionsActivity shows its own). */
	protected PreferenceFragment optionsFragment() {
		return new LivetrackOptionsFragment();
	}

	public static class LivetrackOptionsFragment extends PreferenceFragment {
		// XXX: deprecated, should used fragment based
		@SuppressWarnings("deprecation")
        @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.activity_livetrack_options);

			BaseActivity.bindPreferenceSummary(findPreference("livetrack_interval"));
			BaseActivity.bindPreferenceSummary(findPreference("livetrack_visibility"));
		}
	}

	@Override
	protected void onPause() {

		// Runs before super.onPause so edited values take effect each time the user leaves the
		// screen.
		FlyMeApplication.getInstance().applySettings();

		super.onPause();
	}

}
