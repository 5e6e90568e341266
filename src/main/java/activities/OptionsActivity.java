/*
 * Hosts the main options screen: a preference fragment loaded from XML whose entries open
 * sub-screens. It shows permission and battery warnings only when they apply, and only enables
 * live tracking once an account is stored. While resumed, a local broadcast receiver shows
 * messages or opens the accounts screen; on pause the receiver is unregistered and settings are
 * applied. Permission results are passed to App, after which the screen closes.
 */
package activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rentatec.FlyMeApplication;
import com.rentatec.ScreenKeeper;
import com.rentatec.Helper;
import com.rentatec.PermissionChecker;
import com.rentatec.Settings;
import com.rentatec.flyme.R;

/**
 * app options
 */

public class OptionsActivity extends BaseActivity {

	public static class OptionsFragment extends PreferenceFragment {

		/**
		 * Each click handler returns true so the click counts as handled.
		 */
		private boolean openWaypoints(Preference what){
			startActivity(new Intent(getActivity(), WaypointsActivity.class));
			return true;
		}
		private boolean openTasks(Preference what){
			startActivity(new Intent(getActivity(), TasksActivity.class));
			return true;
		}
		private boolean openAirspaces(Preference what){
			startActivity(new Intent(getActivity(), AirspacesActivity.class));
			return true;
		}
		private boolean openAccounts(Preference what){
			startActivity(new Intent(getActivity(), AccountsActivity.class));
			return true;
		}
		private boolean openOtherOptions(Preference what){
			startActivity(new Intent(getActivity(), OtherOptionsActivity.class));
			return true;
		}
		/**
		 * On API 29 and above, the screen closes after the request.
		 */
		private boolean onWarningBackgroundClick(Preference what){
			PermissionChecker.requestLocationPermissions(getActivity());
			if (android.os.Build.VERSION.SDK_INT >= 29) {
				getActivity().finish();
			}
			return true;
		}
		private boolean onBatteryWarningClick(Preference what){
			FlyMeApplication.getInstance().requestBatteryExemption(getActivity());
			getActivity().finish();
			return true;
		}
		/**
		 * Only switching live tracking on is acted on. With a stored rentatec username, POI is
		 * enabled through App; otherwise the accounts screen opens with continueUnregistered.
		 * Returning true lets the new value be saved in both cases.
		 */
		private boolean onLivetrackChanged(Preference preference, Object newValue) {
			final boolean bval = (boolean)newValue;
			String user = Settings.getUserUsername("rentatec");
			if(bval == true){
				if (user != null && !user.isEmpty()) {
					FlyMeApplication.getInstance().setPoiEnabled(bval);
				} else {
					Intent intent = new Intent (getActivity(), AccountsActivity.class);
					intent.putExtra("continueUnregistered", true);
					startActivity(intent);
				}
			}
			return true;
		}

		@SuppressWarnings("deprecation")
        @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.activity_options);

			BaseActivity.bindPreferenceSummary(findPreference("recording_level"));
			BaseActivity.bindPreferenceSummary(findPreference("layout_dir"));

			findPreference("waypoints").setOnPreferenceClickListener((p) ->openWaypoints(p));
			findPreference("tasks").setOnPreferenceClickListener((p) ->openTasks(p));
			findPreference("airspaces").setOnPreferenceClickListener((p) ->openAirspaces(p));
			findPreference("accounts").setOnPreferenceClickListener((p) ->openAccounts(p));
			findPreference("other_options").setOnPreferenceClickListener((p) ->openOtherOptions(p));

			// Keeps the background-location warning only when some permission is missing. On API
			// 29 and above, its summary depends on whether background location in particular is
			// granted.
			Preference pref = findPreference("warning_background");
            if (!PermissionChecker.hasAllPermissions(getActivity())){
				if (android.os.Build.VERSION.SDK_INT >= 29) {
				    if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				        pref.setSummary(R.string.warning_background_desc_q);
                    } else {
				        pref.setSummary(R.string.warning_background_desc_ntfx);
                    }
				}
                pref.setOnPreferenceClickListener((p) ->onWarningBackgroundClick(p));
            } else {
                getPreferenceScreen().removePreference(pref);
            }

			pref = findPreference("warning_battery");
			// Keeps the battery warning only when the status is -1; any other value removes it.
			int batteryStatus = ScreenKeeper.getBatteryOptStatus(getActivity());
			if (batteryStatus == -1) {
				pref.setOnPreferenceClickListener((p) ->onBatteryWarningClick(p));
			} else {
				getPreferenceScreen().removePreference(pref);
			}

			Preference pref2 = findPreference("enable_livetrack");
			pref2.setOnPreferenceChangeListener((p, v) -> onLivetrackChanged(p, v));
		}
	}

	/**
	 * Event 10 shows the "message" extra as a dialog or a toast, depending on the "dialog" flag.
	 * Event 23 opens the accounts screen with continueUnregistered. Other events are ignored.
	 */
	private class OptionsReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			int action = intent.getIntExtra("event", 0);
			switch (action) {
			case 10:
				String msg = intent.getStringExtra("message");
				if(intent.getBooleanExtra("dialog",false) == true){
					Helper.showAlertDialog(OptionsActivity.this, null, msg, false);
				}else{
					Helper.showToast(OptionsActivity.this, msg);
				}
				break;
			case 23:
				Intent accountsIntent = new Intent(OptionsActivity.this, AccountsActivity.class);
				accountsIntent.putExtra("continueUnregistered",  true);
				startActivity(accountsIntent);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Created in onResume and unregistered and cleared in onPause, so it only receives broadcasts
	 * while the screen is in front.
	 */
	private OptionsReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getFragmentManager().beginTransaction().replace(android.R.id.content, new OptionsFragment()).commit();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Makes the up button act like back.
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

		receiver = null;

		FlyMeApplication.getInstance().applySettings();

		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, 
	                                       String[] permissions, 
	                                       int[] grantResults)
	{
	    // Hands the result to App, then closes the screen.
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    FlyMeApplication.getInstance().requestPermissionResult(this, requestCode, permissions, grantResults);
	    finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Listens for "local-action" broadcasts sent through LocalBroadcastManager.
		receiver = new OptionsReceiver();
		final IntentFilter inFilter = new IntentFilter("local-action");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, inFilter);
		
	}

}
