package btdevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.rentatec.FlyMeApplication;
import com.rentatec.Settings;

/** The one external instrument of the app: builds the device for the chosen model and connects it. */
public class BtDevice {
    private static BaseDevice device;
    private static String deviceName;

    /** Bluetooth instrument at address; the chosen model (external_devmodel) picks BLE (40) or serial. */
    public static void connect(Activity activity, String address, String name, DeviceEventBridge listener, Activity owner) {
        int model = Settings.getExternalDevModel();
        if (model == 50 || model == 60) {
            connectExternal(activity, model, model == 50 ? "usb" : "tcp", listener, null);
            return;
        }
        close();
        deviceName = name;
        if (model == 40) {
            device = new BleDevice(activity.getApplicationContext(), listener);
        } else {
            device = new SerialDevice(activity.getApplicationContext(), listener, model, "bt");
        }
        device.connect(address);
    }

    /** A USB-serial ("usb") or TCP ("tcp") instrument. */
    public static void connectExternal(Activity activity, int model, String kind, DeviceEventBridge listener, Object unused) {
        close();
        deviceName = kind.toUpperCase();
        device = new SerialDevice(activity.getApplicationContext(), listener, model, kind);
        device.connect(null);
    }

    private static void close() {
        if (device != null) {
            device.disconnect();
            device = null;
        }
    }

    /** Drops the device; unless the app is shutting down the device is forgotten (onDisconnected). */
    public static void disconnect() {
        close();
        if (!FlyMeApplication.isShuttingDown() && FlyMeApplication.btDeviceManager != null) {
            FlyMeApplication.btDeviceManager.onDisconnected();
        }
    }

    public static boolean isConnected() {
        return device != null && device.isConnected();
    }

    public static String getDeviceName() {
        if (device != null && device.getName() != null && !device.getName().equals("-")) return device.getName();
        return deviceName == null || deviceName.isEmpty() ? "-" : deviceName;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
