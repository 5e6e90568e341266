/*
 * Builds the "other options" settings screen: a preference fragment whose entries open
 * sub-screens, start an error-log upload, or pick an external device model that is then connected
 * or disconnected. A change to the device-model list goes through a permission check. When
 * permissions are missing, the chosen value is parked in pendingValue and applied later from
 * onRequestPermissionsResult. Device events arrive as local broadcasts while the activity is
 * resumed and update the list's summary or show messages. The static instance and
 * deviceModePreference fields are shared by the fragment, the receiver and the static helpers, so
 * onCreate and the fragment's onCreate must run before any of them are used.
 */
package activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.MenuItem;

import btdevice.BtConnector;
import btdevice.BtDevice;

import com.rentatec.FlyMeApplication;
import com.rentatec.Settings2;
import com.rentatec.FlymeModel;
import com.rentatec.Helper;
import com.rentatec.PermissionChecker;
import com.rentatec.Settings;
import com.rentatec.flyme.R;

import common.FileUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OtherOptionsActivity extends BaseActivity {
    /**
     * Set at the start of onCreate; the fragment's listeners and connectDevice reach the activity
     * through it rather than through getActivity().
     */
    static OtherOptionsActivity instance;
    private BroadcastReceiver receiver;
    static ListPreference deviceModePreference;
    /**
     * Device-model value chosen while permissions were still missing; it is cleared only in
     * onCreate.
     */
    private static Object pendingValue;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If any single permission is denied, or the request was cancelled and the arrays are
        // empty, nothing is connected and the stored preference value stays unchanged.
        if (grantResults.length == 0) return;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) return;
        }
        // Falls back to the list's stored value when no value was parked, e.g. a request that did
        // not come from the list.
        String requestedValue = deviceModePreference.getValue();
        if (pendingValue != null) requestedValue = pendingValue.toString();
        // No change listener returns true on this path, so the list is set to the connected model here.
        if (connectDevice(requestedValue)) deviceModePreference.setValue(requestedValue);
    }

    static boolean onDeviceModeChanged(OtherOptionsActivity act, Object newValue) {
        return act.connectDevice(newValue);
    }

    static void setPendingValue(Object value) {
        pendingValue = value;
    }

    static int toInt(Object obj) {
        return parseIntOrZero(obj);
    }

    static void sendErrorLog(Activity act) {
        sendErrorLogInBackground(act);
    }

    static void refreshSummary() {
        updateSummary();
    }

    /**
     * Returning true lets the ListPreference store newValue, so the list always ends up showing
     * the chosen model even when connecting fails later.
     */
    private boolean connectDevice(Object newValue) {
        // For example, "50" becomes 50 and goes to the USB branch, while null or "" becomes 0 and
        // goes to the disconnect branch.
        int devModel = parseIntOrZero(newValue);
        if (devModel != 0) {
            Settings.setExternalDevModel(devModel);
            OtherOptionsActivity activity = OtherOptionsActivity.instance;
            // 50 = USB device, 60 = TCP device, anything else is Bluetooth
            if (devModel == 50)
                BtDevice.connectExternal(activity, devModel, "usb", FlyMeApplication.btDeviceManager, null);
            else if (devModel == 60)
                BtDevice.connectExternal(activity, devModel, "tcp", FlyMeApplication.btDeviceManager, null);
            else BtConnector.connect(activity, FlyMeApplication.btDeviceManager);
        } else {
            // Model 0 clears the model, device model and address together, so no stale device is
            // reconnected from settings.
            Settings.setExternalDevModel(0);
            Settings.setExternalDeviceModel(0);
            Settings.setExternalDeviceAddress(null);
            BtDevice.disconnect();
        }
        updateSummary();
        // Let it update itself
        return true;
    }

    /**
     * A null or empty value counts as 0; any other non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    private static int parseIntOrZero(Object newValue) {
        String val = "0";
        if (newValue != null) val = newValue.toString();
        if (val.length() == 0) val = "0";
        return Integer.parseInt(val);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that code run during creation can already see this
        // activity.
        instance = this;
        super.onCreate(savedInstanceState);

        //Display back arrow in the ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Drops any value left from an earlier screen so an old selection is not replayed after a
        // permission grant.
        pendingValue = null;

        // The fragment's onCreate fills in deviceModePreference, which updateSummary and the
        // receiver dereference.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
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
        // Paired with the registration in onResume, so device events are handled only while this
        // screen is in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        receiver = null;

        FlyMeApplication app = FlyMeApplication.getInstance();
        // Applies whatever was edited on this screen each time the user leaves it.
        app.applySettings();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver is made each time, because onPause sets the field to null after
        // unregistering it.
        receiver = new DeviceEventReceiver();
        IntentFilter intentFilter = new IntentFilter("local-action");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    public static class SettingsFragment extends PreferenceFragment {

        private boolean openUnitsOptions(Preference p) {
            startActivity(new Intent(getActivity(), UnitsOptionsActivity.class));
            return true;
        }

        private boolean openLivetrackOptions(Preference p) {
            startActivity(new Intent(getActivity(), LivetrackOptionsActivity.class));
            return true;
        }

        private boolean sendErrorLogClicked(Preference p) {
            sendErrorLog(getActivity());
            return true;
        }

        private boolean openDetailedStatus(Preference p) {
            startActivity(new Intent(getActivity(), DetailedStatusActivity.class));
            // Unlike the other entries, this one closes the options screen after opening the
            // status screen.
            getActivity().finish();
            return true;
        }

        private boolean openOfflineMaps(Preference p) {
            startActivity(new Intent(getActivity(), OfflineMaps.class));
            return true;
        }

        private boolean openPrivacyPolicy(Preference p) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/docs/privacy-policy")));
            return true;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.activity_other_options);

            bindPreferenceSummary(findPreference("full_name"));
            bindPreferenceSummary(findPreference("glider_model"));
            bindPreferenceSummary(findPreference("civlid"));
            bindPreferenceSummary(findPreference("recording_interval"));
            bindPreferenceSummary(findPreference("gps_provider"));
            bindPreferenceSummary(findPreference("replay_speed"));
            bindPreferenceSummary(findPreference("glider_trim_speed"));
            bindPreferenceSummary(findPreference("glider_trim_sink"));
            bindPreferenceSummary(findPreference("screen_orientation"));
            bindPreferenceSummary(findPreference("vario_volume"));
            bindPreferenceSummary(findPreference("simplified_map_opacity"));
            bindPreferenceSummary(findPreference("google_map_type"));
            bindPreferenceSummary(findPreference("map_colors"));

            Preference unitsItem = findPreference("units");
            unitsItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    return openUnitsOptions(p);
                }
            });

            Preference livetrackItem = findPreference("livetrack_options");
            livetrackItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    return openLivetrackOptions(p);
                }
            });

            Preference sendLogItem = findPreference("post_error_log");
            sendLogItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    return sendErrorLogClicked(p);
                }
            });

            Preference statusItem = findPreference("detailed_status");
            statusItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    return openDetailedStatus(p);
                }
            });

            Preference offlineMapItem = findPreference("offline_maps");
            offlineMapItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    return openOfflineMaps(p);
                }
            });

            Preference privacyPolicyItem = findPreference("privacy_policy");
            privacyPolicyItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    return openPrivacyPolicy(p);
                }
            });

            // Stored in a static field so the static updateSummary and the receiver can change it;
            // it must be set before the updateSummary call below.
            deviceModePreference = (ListPreference) findPreference("external_devmodel");
            updateSummary();
            deviceModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only a nonzero model needs permissions. Returning false keeps the old list
                    // value until the permission result arrives and connects the parked value.
                    if (toInt(newValue) != 0 && !PermissionChecker.checkBluetoothPermissions(instance)) {
                        OtherOptionsActivity.setPendingValue(newValue);
                        return false;
                    }
                    return onDeviceModeChanged(instance, newValue);
                }
            });
        }
    }

    private class DeviceEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events are told apart by the int extra "event"; a missing extra reads as 0, and
            // unknown codes are ignored.
            switch (intent.getIntExtra("event", 0)) {
                case 10:
                    String msg = intent.getStringExtra("message");
                    // The boolean extra "dialog" chooses a modal alert over a toast; if it is
                    // absent, a toast is shown.
                    if (intent.getBooleanExtra("dialog", false)) {
                        Helper.showAlertDialog(OtherOptionsActivity.this, null, msg, false);
                    } else {
                        Helper.showToast(OtherOptionsActivity.this, msg);
                    }
                    break;
                case 21:
                    updateSummary();
                    break;
                case 22:
                    // Resets the list to the "0" entry without going through the change listener,
                    // then refreshes the summary text.
                    deviceModePreference.setValue("0");
                    updateSummary();
                    break;
                case 23:
                    Intent i = new Intent(OtherOptionsActivity.this, AccountsActivity.class);
                    // Passed to AccountsActivity as a flag that it reads itself.
                    i.putExtra("continueUnregistered", true);
                    startActivity(i);
                    break;
            }
        }
    }

    private static void sendErrorLogInBackground(final Activity act) {
        // The network upload runs off the main thread, and only the resulting message is posted
        // back to the UI thread.
        new Thread(() -> {
            String msg = uploadErrorLog();
            FlyMeApplication.uiHandler.post(() -> showMessage(msg));
        }).start();
    }

    private static void showMessage(String msg) {
        FlyMeApplication.broadcastMessage(msg, true);
    }

    /**
     * Returns the server's response text, the error's message, or a "no error log" text when the
     * log file is missing.
     */
    private static String uploadErrorLog() {
        String errorLog = FlyMeApplication.getErrorLogPath();
        if (!new File(errorLog).isFile()) return FlyMeApplication.resourceText(R.string.no_error_log);

        String urlString = Settings2.serverUrl + "/flyme/post-error-log?fmid=" + Settings.getFmid();
        try {
            // A few header lines with firmware, hardware, sensor and fmid values, then a blank
            // line, then the raw log contents.
            String postData =
                "HFRFW:" + FlymeModel.getFirmwareVersion() +
                "\nHFRHW:" + FlymeModel.getHardwareVersion() +
                "\nHFPRS:Baro/" + FlyMeApplication.varioFilter.getSensorModel() +
                "\nHFFTY:" + Settings.getFmid() +
                "\n\n" + FileUtil.readLines(errorLog);

            // Encoded with the platform default charset; the resulting byte count is the exact
            // length declared for fixed-length streaming.
            byte[] data = postData.getBytes();
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "FlyMe4");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setFixedLengthStreamingMode(data.length);

            connection.connect();
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());

            int progress = 0;
            int bytesRead;
            final int bufferSize = 1024;
            // Writes in 1024-byte chunks; for 2500 bytes the writes are 1024, 1024 and then 452,
            // because the last chunk is cut to what remains.
            while (progress < data.length) {
                bytesRead = ((progress + bufferSize) > data.length) ? data.length - progress : bufferSize;
                out.write(data, progress, bytesRead);
                progress += bytesRead;
            }

            // retrieve the response from server
            InputStream input = connection.getInputStream();
            StringBuffer sb = new StringBuffer();
            try {
                while (true) {
                    int ch = input.read();
                    if (ch == -1) {
                        break;
                    }
                    sb.append((char) ch);
                }
                return sb.toString();
            } finally {
                input.close();
                out.close();
            }
        } catch (Exception ex) {
            // When Helper.fallbackToHttp accepts the exception, the whole upload, including
            // building the body, is run again by a recursive call.
            if (Helper.fallbackToHttp(ex)) {
                return uploadErrorLog();
            }
            ex.printStackTrace();
            // The exception message, which may be null, becomes the text shown to the user.
            return ex.getMessage();
        }
    }

    /**
     * Checks run in order: no model configured, then connection state, then whether Bluetooth is
     * on. A configured but disconnected device with Bluetooth off therefore shows the "Bluetooth
     * disabled" text.
     */
    private static void updateSummary() {
        String summary;
        if (Settings.getExternalDevModel() == 0) summary = FlyMeApplication.resourceText(R.string.none);
        else
        if (BtDevice.isConnected()) summary = "Connected: " + BtDevice.getDeviceName();
        else
        if (BtDevice.isBluetoothEnabled()) summary = "Disconnected: " + BtDevice.getDeviceName();
        else summary = FlyMeApplication.resourceText(R.string.bt_disabled);
        // Throws NullPointerException if called before the fragment has assigned
        // deviceModePreference.
        deviceModePreference.setSummary(summary);
    }
}
