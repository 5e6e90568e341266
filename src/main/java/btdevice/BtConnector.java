/*
 * Builds a device picker dialog: bonded devices are listed first, and when the chosen instrument
 * model is BLE a scan runs while the dialog is open, adding each new device on the UI thread.
 * Three parallel lists hold address, name and display line at the same index, so a tapped row maps
 * straight to its address. A pick hands that address to BtDevice.connect, and closing the dialog
 * stops the scan.
 */
package btdevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.widget.ArrayAdapter;

import com.rentatec.FlyMeApplication;
import com.rentatec.Settings;
import com.rentatec.flyme.R;

import java.util.ArrayList;

/**
 * Lets the user pick the Bluetooth instrument, then connects it: paired devices are listed, and
 * for a BLE instrument (model 40) the devices found by a scan are added while the list is open.
 */
public class BtConnector {

    public static void connect(final Activity activity, final DeviceEventBridge listener) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            // Event 21 is broadcast here and after a pick, so listeners hear it whether or not a
            // dialog was shown.
            FlyMeApplication.broadcastEvent(21);
            return;
        }
        final ArrayList<String> addresses = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        final ArrayAdapter<String> items = new ArrayAdapter<>(activity, android.R.layout.select_dialog_item);
        // Listing bonded devices can throw SecurityException without Bluetooth permission; it is
        // logged and the list may stay empty.
        try {
            for (BluetoothDevice d : adapter.getBondedDevices()) {
                add(d, addresses, names, items);
            }
        } catch (SecurityException e) {
            FlyMeApplication.logException(e);
        }

        final boolean ble = Settings.getExternalDevModel() == 40;
        final BluetoothLeScanner scanner = ble ? adapter.getBluetoothLeScanner() : null;
        final ScanCallback scan = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                // Posted to the UI thread because the adapter backs the visible dialog list.
                activity.runOnUiThread(() -> add(result.getDevice(), addresses, names, items));
            }
        };
        if (scanner != null) {
            try {
                scanner.startScan(scan);
            } catch (SecurityException e) {
                FlyMeApplication.logException(e);
            }
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.select_device)
                .setAdapter(items, (dialog, which) -> {
                    // The activity is passed both as context and as owner.
                    BtDevice.connect(activity, addresses.get(which), names.get(which), listener, activity);
                    FlyMeApplication.broadcastEvent(21);
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(dialog -> {
                    // The dismiss listener runs on cancel, back and after a pick, so the scan
                    // stops whenever the dialog closes.
                    if (scanner != null) {
                        try {
                            scanner.stopScan(scan);
                        } catch (RuntimeException e) {
                            FlyMeApplication.logException(e);
                        }
                    }
                })
                .show();
    }

    private static void add(BluetoothDevice d, ArrayList<String> addresses, ArrayList<String> names, ArrayAdapter<String> items) {
        // Duplicates by address are dropped, as a scan reports the same device repeatedly and may
        // report a bonded one.
        if (addresses.contains(d.getAddress())) return;
        String name;
        try {
            name = d.getName();
        } catch (SecurityException e) {
            name = null;
        }
        // A device with no readable name is listed by its address.
        if (name == null) name = d.getAddress();
        addresses.add(d.getAddress());
        names.add(name);
        items.add(name + "\n" + d.getAddress());
    }
}
