/*
 * Runs the external instrument link against an InstrumentPeer, either over Bluetooth LE through
 * the shadow GATT or over TCP, choosing the device model on the options screen as a user would.
 * The checks cover NMEA position and LK8EX1 pressure reaching the current fix, barometric altitude
 * and vario. They also cover the phone's GPS and barometer stopping while the instrument talks and
 * restarting when it goes silent or is switched off, reconnection after link loss, and the
 * dropping of cut or wrong-checksum sentences. Every test starts from setUp's state: permissions
 * granted, a pressure sensor, an enabled adapter with one bonded device, and both external-sensor
 * flags off.
 */
package btdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import activities.MainActivity;
import activities.OtherOptionsActivity;
import com.rentatec.FlyMeApplication;
import com.rentatec.Settings;
import com.rentatec.Settings2;
import instrument.InstrumentPeer;

/** The external instrument, chosen in the options and played by instrument.InstrumentPeer. */
@RunWith(RobolectricTestRunner.class)
public class BtDeviceTest {
    /** The geoid lies 48 m above the ellipsoid near 46.5 N 13.5 E; the app takes it off GPS heights. */
    private static final int GEOID = 48;
    /**
     * The bonded device's address; every GATT the app opens is looked up through it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The peer's BLE service, added to each GATT at link-up so that discovery finds it.
     */
    private final BluetoothGattService service = InstrumentPeer.Ble.bleService();
    private BluetoothAdapter adapter;
    private LocationManager locations;
    private SensorManager sensors;
    private ListPreference devModel;
    /**
     * Set only by the TCP test and closed in tearDown.
     */
    private InstrumentPeer tcpPeer;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        sensors = app.getSystemService(SensorManager.class);
        // Without a pressure sensor the phone barometer could not register, and the baseline check
        // at the end of setUp would fail.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        locations = app.getSystemService(LocationManager.class);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("FlyBeeper");
        // The device is bonded so it can be offered when Bluetooth is chosen.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Settings2.externalGps = false;
        Settings2.externalBarometer = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        OtherOptionsActivity options = Robolectric.buildActivity(OtherOptionsActivity.class).setup().get();
        PreferenceFragment f = (PreferenceFragment) options.getFragmentManager().findFragmentById(android.R.id.content);
        devModel = (ListPreference) f.findPreference("external_devmodel");
        // Baseline: with no external instrument, the phone's own location and pressure listeners
        // are registered.
        assertTrue("phone sensors run", phoneGpsOn() && phoneBaroOn());
    }

    @After
    public void tearDown() throws Exception {
        // Disconnecting after every test keeps a link from carrying over into the next one.
        BtDevice.disconnect();
        if (tcpPeer != null) tcpPeer.close();
    }

    @Test
    public void bluetoothInstrumentFeedsFixAltitudeAndVario() {
        chooseBluetooth();
        // LK8EX1 pressure is given in pascals: 88000 Pa is 880.0 hPa.
        send(InstrumentPeer.lk8ex1(88000) + InstrumentPeer.gga(46.375, 13.5, 1250, 8));
        // Half a second of looper time separates the two pressures, so the 60 Pa drop reads as a
        // climb over time.
        idle(500);
        // 87940 Pa is the 879.4 hPa behind the altitude check; lower pressure means higher
        // altitude, hence a positive vario.
        send(InstrumentPeer.lk8ex1(87940));

        assertTrue(BtDevice.isConnected());
        assertEquals(46.375, FlyMeApplication.currentFix.lat, 1e-4);
        assertEquals(13.5, FlyMeApplication.currentFix.lon, 1e-4);
        assertEquals(1250 - GEOID, FlyMeApplication.currentFix.altitude);
        assertEquals("ISA altitude of 879.4 hPa", 1179.2, FlyMeApplication.locationFix.altitude, 0.5);
        assertTrue("vario box climbs", FlyMeApplication.varioFilter.getVario() > 0);
        assertFalse("phone GPS stopped", phoneGpsOn());
        assertFalse("phone barometer stopped", phoneBaroOn());
        assertTrue(devModel.getSummary().toString().startsWith("Connected: "));
    }

    @Test
    public void tcpInstrumentFeedsFix() throws Exception {
        tcpPeer = new InstrumentPeer();
        // Port 0 lets the peer take a free port, which the app is then told to connect to.
        SerialDevice.tcpPort = tcpPeer.listenTcp(0);
        choose("60");
        tcpPeer.sendTcp(InstrumentPeer.lk8ex1(88000) + InstrumentPeer.gga(-33.5, -70.25, 900, 7));
        // The socket is read off the main looper, so the test waits in real 50 ms steps, at most
        // 100 times. The float compare is exact because -33.5 is representable as a float.
        for (int i = 0; i < 100 && FlyMeApplication.currentFix.lat != -33.5f; i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertEquals(-33.5, FlyMeApplication.currentFix.lat, 1e-4);
        assertEquals(-70.25, FlyMeApplication.currentFix.lon, 1e-4);
        // Only 88000 Pa was sent here: 880.0 hPa gives 1173.6 m, 5.6 m below the 879.4 hPa
        // altitude of the first test.
        assertEquals(1173.6, FlyMeApplication.locationFix.altitude, 0.5);
        assertTrue(BtDevice.isConnected());
        assertFalse(phoneGpsOn() || phoneBaroOn());
    }

    @Test
    public void silenceReconnectsAndNoneRestartsPhoneSensors() throws Exception {
        chooseBluetooth();
        send(InstrumentPeer.gga(46.375, 13.5, 1250, 8));
        assertFalse(phoneGpsOn());

        // 10.1 s of real time lets the silence check see the link as quiet; the looper then
        // advances 21 s so the timed checks and the reconnect run.
        Thread.sleep(10100); // the silence check reads the wall clock
        idle(21000);
        assertTrue("link lost: phone sensors back", phoneGpsOn() && phoneBaroOn());
        // A second GATT means the app opened a new connection to the same address.
        assertEquals("reconnected", 2, gatts().size());
        // The peer answers on the newest GATT.
        linkUp();
        send(InstrumentPeer.lk8ex1(88000) + InstrumentPeer.gga(46.4, 13.5, 1300, 8));
        assertEquals(1300 - GEOID, FlyMeApplication.currentFix.altitude);
        assertFalse(phoneGpsOn() || phoneBaroOn());

        // Model 0 switches the external instrument off.
        choose("0");
        assertFalse(BtDevice.isConnected());
        assertEquals(0, Settings.getExternalDevModel());
        assertTrue(phoneGpsOn() && phoneBaroOn());
        assertEquals("0", devModel.getValue());
    }

    @Test
    public void garbledSentenceIsDroppedAndNextUsed() {
        chooseBluetooth();
        send(InstrumentPeer.gga(46.375, 13.5, 1250, 8));
        // Changing one field while leaving the trailing checksum as it was gives a sentence whose
        // checksum no longer matches.
        String bad = InstrumentPeer.gga(47, 14, 2000, 8).replace("1,08", "1,09");
        // The first 30 characters of the bad sentence followed by the start of a good one, so
        // neither arrives complete.
        send(bad.substring(0, 30) + InstrumentPeer.gga(46.5, 13.5, 1400, 8).substring(0, 20));
        assertEquals("a cut or wrong-checksum sentence moves nothing", 1250 - GEOID, FlyMeApplication.currentFix.altitude);
        // The full bad sentence, then a full good one in the same notification: the bad one is
        // dropped and the good one applied.
        send(bad + InstrumentPeer.gga(46.5, 13.5, 1400, 8));
        assertEquals(46.5, FlyMeApplication.currentFix.lat, 1e-4);
        assertEquals(1400 - GEOID, FlyMeApplication.currentFix.altitude);
    }

    @Test
    public void aDeviceConnectedAgainAfterDisconnectStillReconnectsOnLinkLoss() {
        // BleDevice is built directly here, not through the options screen.
        BleDevice ble = new BleDevice(RuntimeEnvironment.getApplication(), FlyMeApplication.btDeviceManager);
        ble.connect(ADDRESS);
        ble.disconnect();
        ble.connect(ADDRESS);
        linkUp();
        // Reports a link loss on the latest GATT; one second of looper time then lets the
        // reconnect happen.
        shadowOf(gatt()).getGattCallback().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle(1000);
        ble.disconnect();
        assertEquals("connect, connect again, reconnect", 3, gatts().size());
    }

    private void chooseBluetooth() {
        // Picking this model opens a device-list dialog, whose first item is the bonded device.
        choose("40");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(0);
        linkUp();
    }

    private void choose(String model) {
        // Runs the change listener as a pick would and stores the value only if the listener
        // accepts it.
        if (devModel.getOnPreferenceChangeListener().onPreferenceChange(devModel, model)) devModel.setValue(model);
        idle(0);
    }

    private List<BluetoothGatt> gatts() {
        return shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
    }

    private BluetoothGatt gatt() {
        // The newest GATT, since each connect or reconnect adds one to the list.
        return gatts().get(gatts().size() - 1);
    }

    /** The peer accepts the connection; the app discovers its service and subscribes. */
    private void linkUp() {
        // The service is added before connected is reported, so the discovery that follows can
        // find it.
        shadowOf(gatt()).addDiscoverableService(service);
        shadowOf(gatt()).getGattCallback().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(0);
    }

    private void send(String text) {
        // Sends the text as a characteristic notification on the latest GATT, then runs what the
        // app posted for it.
        InstrumentPeer.Ble.notify(gatt(), shadowOf(gatt()).getGattCallback(), service, text);
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean phoneGpsOn() {
        // On when any location update listener is registered.
        return !shadowOf(locations).getLocationUpdateListeners().isEmpty();
    }

    private boolean phoneBaroOn() {
        // On when any sensor listener is registered.
        return !shadowOf(sensors).getListeners().isEmpty();
    }
}
