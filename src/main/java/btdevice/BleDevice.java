/*
 * Connects to a BLE GATT peripheral and subscribes to the first listed characteristic that
 * supports notify or indicate. It splits the incoming bytes into text sentences for PacketParser,
 * whose fields go to the listener. The static gattState tracks the GATT side (0 idle, 1 connecting, 2
 * connected, 3 subscribed, 4 closed by disconnect, 5 no usable characteristic), while the
 * inherited state drives the listener. A poll loop, started by connect, resets on connect
 * timeout or data silence and reconnects from state 0.
 */
package btdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.rentatec.FlyMeApplication;

import java.util.UUID;

/** Bluetooth Low Energy GATT device client (FlyBeeper, XCtracer, SkyDrop...). */
public class BleDevice extends BaseDevice
{
	
	private String deviceName="-";
	
	private String address;
	GattCallback callback = new GattCallback();
	private BluetoothGatt gatt;
	Context context;
	private long connectStartTime = 0;
	private long lastRetryTime;
	private final long connectTimeoutMs = 10000;
	private final long silenceTimeoutMs = 10000;
	private final long retryDelayMs = 5000;
	
	/**
	 * Static, so it is shared by all instances; the poll loop and isConnected read it, not the
	 * inherited state.
	 */
	private static int gattState = 0;

	/** Client Characteristic Configuration descriptor: the one that switches notifications on. */
	private final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** GATT service UUID, characteristic UUID and display name for each supported device family. */
	private final static String[][] SERVICES = {
	{"00035b03-58e6-07dd-021a-08123a000300",  "00035b03-58e6-07dd-021a-08123a000301", "FlySys"},
	{"6e400001-b5a3-f393-e0a9-e50e24dcca9e",  "6e400003-b5a3-f393-e0a9-e50e24dcca9e", "FlyBeeper"},
	{null,  "0000ffe1-0000-1000-8000-00805f9b34fb", "XCtracer"},
	{null,  "0000ffe4-0000-1000-8000-00805f9b34fb", "SkyDrop"},
	};


	private static PacketParser parser = new PacketParser();
    private int retryCount = 0;

    private void dispatchMessage(String message)
	{
        // Unparseable sentences are dropped without touching lastPacketTime or the state.
        if (!parser.parse(message)) return;

		if (parser.hasAltitude) listener.onAltitude(parser.altitude, parser.pressure, parser.time);

		if (parser.hasFix) listener.onFix(parser.latitude, parser.longitude, (short)parser.gpsAltitude, parser.time, parser.satellites);
		// The listener's connection result therefore fires with the first parsed packet, not when
		// subscription completes; later packets repeat 3 and fire nothing.
		lastPacketTime = parser.time;
		setState(3);
	}
    private void retryConnect() {
        // The first retry always runs; after that, each retry waits 60 s times the retries so far.
        // For example, after two retries the next one is skipped until 120 s have passed since the
        // last.
        if (retryCount > 0 && (System.currentTimeMillis() - lastRetryTime) < 60 * 1000 * retryCount) return;
        retryCount++;
        lastRetryTime = System.currentTimeMillis();
        final DelayedTask retry = new DelayedTask(new Runnable() {
            public void run() {
                if (!closing && gattState != 1 && gattState != 2 && gattState != 3) connectTo(address, false);
            }
        });
        retry.start(retryDelayMs, false);
    }

    public BleDevice(Context context, DeviceListener deviceListener)
	{
		listener = deviceListener;
		this.context = context;
	}
	/**
	 * Created during construction, so pollTask runs on the constructing thread's looper.
	 */
	private final Handler handler = new Handler();
	
	/** Re-schedules the next poll-loop iteration (~0.8s). */
	private void schedulePoll() {
		// Removing first keeps a single poll chain alive even if subscription completes more than
		// once.
		handler.removeCallbacks(pollTask);
		handler.postDelayed(pollTask, 800);
	}

	private boolean closing = false;

	private long lastPacketTime = 0L;

	private final Runnable pollTask = new Runnable() {
		long silenceTimeout = silenceTimeoutMs;
		long pollInterval = 1000;
		public void run() {

			long delay = pollInterval;
			// After disconnect the chain ends here, because nothing is reposted.
			if (closing) return;
			if (gattState == 3) {
				// Если молчит — пробуем reconnect
				if (lastPacketTime != 0) {
					long now = System.currentTimeMillis();
					// Silence counts only once a packet has been seen; a subscribed device that
					// never sends just keeps being polled every 10 s.
					if (now - lastPacketTime > silenceTimeoutMs) {
						reset();
					}
				}
				delay = silenceTimeout;
			} else if (gattState == 1 || gattState == 2) {
				delay = pollInterval;
				long now = System.currentTimeMillis();
				// An attempt older than 10 s is dropped; reset sets gattState to 0, so the next run,
				// 10 s later, calls connectTo.
				if (connectStartTime > 0 && now - connectStartTime > connectTimeoutMs) {
					reset();
					delay = silenceTimeout;
				}
			} else if (gattState == 0) {
				// After connecting, this branch waits 60 s; if connectTo succeeds, the next run
				// sees state 1 and applies the connect timeout instead.
				connectTo(address, false);
				delay = 60000;
			}
			handler.postDelayed(this, delay);
		}
	};
    private StringBuilder rxBuffer = new StringBuilder();
	class GattCallback extends BluetoothGattCallback {
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

			byte[] data = characteristic.getValue();
			// Bytes are taken one by one as chars and buffered across notifications. A CR or LF
			// ends a sentence, and a '$' ends the buffered one and starts the next. For example,
			// chunks "$A,1" and "\r\n$B" dispatch "$A,1" and leave "$B" buffered.
			for (byte b : data) {
				int c = b & 0xFF;
				if (c == '\r' || c == '\n') {
					if (rxBuffer.length() > 0) {
						dispatchMessage(rxBuffer.toString());
						rxBuffer.setLength(0);
					}
					continue;
				}
				if (c == '$' && rxBuffer.length() > 0) {
					dispatchMessage(rxBuffer.toString());
					rxBuffer.setLength(0);
				}
				rxBuffer.append((char) c);
			}
		}

        @Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			switch (newState) {
			case BluetoothProfile.STATE_CONNECTED:
				// Services are discovered only once the link is up; subscription follows in
				// onServicesDiscovered.
				gattState = 2;
                setState(2);
                gatt.discoverServices();
                break;
			case BluetoothProfile.STATE_DISCONNECTED:
                // Any disconnect closes the GATT and sets gattState to 0, so a running poll loop
                // reconnects.
                reset();
				break;
			default: break;
			}
		}

        @Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS || BleDevice.this.gatt==null) return;
			for (BluetoothGattService service : BleDevice.this.gatt.getServices()){

				// For each service the rows are tried in order, and the search ends at the first
				// row whose characteristic exists there.
				for(String[] def:SERVICES) {
					String serviceUUID= def[0];
					String charUUID= def[1];

					try {
						DebugLog.log("BLE SERVICE: " + (service != null ? "ok: " : "no: ") + service.getUuid().toString());

						// A null service UUID matches any service
						if (serviceUUID != null && !service.getUuid().toString().equals(serviceUUID))
							continue;
						// deviceName is set before the characteristic check, so a matching row
						// without that characteristic still renames the device.
						deviceName = def[2];
						BluetoothGattCharacteristic blechar = service.getCharacteristic(UUID.fromString(charUUID));

							DebugLog.log("CHAR: " + (blechar != null ? "found" : "no"));

							if (blechar != null) {
								int properties = blechar.getProperties();
								// Notify is preferred over indicate, and the enable value is
								// written to the CCCD (one GATT write may be pending at a time).
								if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
									DebugLog.log("  prop notify: OK");
									BleDevice.this.gatt.setCharacteristicNotification(blechar, true);
									for (final BluetoothGattDescriptor descriptor : blechar.getDescriptors()) {
										if (!CCCD.equals(descriptor.getUuid())) continue;
										boolean success = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
										DebugLog.log("  descriptor enable notification: " + success + " (" + descriptor.getUuid().toString() + ")");
										if (success) {
											BleDevice.this.gatt.writeDescriptor(descriptor);
										}
									}
								} else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {

									DebugLog.log("  prop indikate: OK");
									BleDevice.this.gatt.setCharacteristicNotification(blechar, true);
									for (final BluetoothGattDescriptor descriptor : blechar.getDescriptors()) {
										if (!CCCD.equals(descriptor.getUuid())) continue;
										boolean success = descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
										DebugLog.log("  descriptor enable indication: " + success + " (" + descriptor.getUuid().toString() + ")");
										if (success) {
											BleDevice.this.gatt.writeDescriptor(descriptor);
										}
									}

								} else
									DebugLog.log("  prop notify: can't enable notifications!");

								if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
									DebugLog.log("  prop write: OK");
									blechar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
								}

								// This is checked after Write, so a characteristic that supports
								// both ends up with write-without-response.
								if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
									DebugLog.log("  prop write_no_response: OK");
									blechar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
								}
								gattState = 3;
								schedulePoll();// Start polling once notifications are set up
								return ;
							}

					} catch (Exception e) {
						// A failure on one row is logged and the search goes on with the next row.
						FlyMeApplication.logException(e);
					}
				}
			}

			// Reached only when no service offers any listed characteristic, so this discovery
			// never starts the poll loop.
			gattState = 5;

		}
	}

    private void connectTo(String deviceAddress, boolean tryMultiplyConnect)
    {
		BluetoothGatt newGatt=null;
		this.address = deviceAddress;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an enabled adapter the state goes to 4 and connectStartTime keeps its old value.
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            setState(4);
            return;
        }
		connectStartTime = System.currentTimeMillis();
		
		BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
		if (remoteDevice != null)
		{
			newGatt = remoteDevice.connectGatt(context, false, callback);
			if (newGatt==null){
                retryConnect();
            } else
            {
                retryCount = 0;
                // The previous GATT is closed before being replaced, and a successful connectGatt
                // clears the retry back-off.
                if (gatt != newGatt) closeGatt();
                gatt = newGatt;
            }
        }
		if (newGatt != null)
		{
			// Both states mark the attempt as pending; the poll loop's connect timeout counts from
			// the connectStartTime set above.
			setState(2);
			gattState = 1;
		}
		else
		   setState(0);
		
	}
	
	private void reset() {
		gattState = 0;
		closeGatt();
		// Zeroing both timestamps turns off the silence and connect timeouts until a new packet or
		// attempt arrives.
		lastPacketTime = 0;
		connectStartTime = 0;
		setState(0);
	}

    @Override
    public void connect(String deviceAddress)
    {
        // gattState is shared: a device closed before (4) must not stop this one's poll loop, nor may
        // an earlier disconnect of this one
        gattState = 0;
        closing = false;
        connectTo(deviceAddress, false);
        schedulePoll();
    }

    @Override
    public java.lang.String getAddress() {
        return address;
    }

    @Override
    public int getType() {
        return 40;
    }

    @Override
    public java.lang.String getName() {
        return deviceName;
    }

    @Override
    public boolean isConnected() {
        // True once notifications are set up, even before any packet arrives.
        return gattState==3;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void disconnect() {
		reset();
		// reset runs first and may fire onLinkLost; closing then ends the poll loop at its next
		// run, until connect starts it again.
		closing = true;
        gattState = 4;
    }
	
	public void closeGatt()
	{
		if (gatt != null)
		{
			gatt.close();
			gatt = null;
		}
	}


}
