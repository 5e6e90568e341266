/*
 * Stand-in for the external flight instrument (a Bluetooth/TCP vario-GPS), which can't be had
 * here. It plays the peer: it sends the text sentences btdevice.PacketParser reads ($GPGGA fixes,
 * $LK8EX1 pressure) either as BLE notifications of a Nordic-UART TX characteristic (at most 20
 * bytes each, to the GATT client the host's Bluetooth stack handed to the app), or over a TCP
 * server on the loopback address.
 *
 * Start it by hand as a TCP instrument with: java -cp target/classes instrument.InstrumentPeer [port]
 * (sends a climbing fix and pressure every second to each client; the app's TCP port is
 * btdevice.SerialDevice.tcpPort).
 */
package instrument;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class InstrumentPeer {
    public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private ServerSocket server;
    private Socket client;

    /** The BLE side (android.bluetooth types kept here, so that main runs on a plain JVM). */
    public static class Ble {
        /** The GATT service the BLE peer offers: the UART TX characteristic (notify) with its CCCD. */
        public static BluetoothGattService bleService() {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(tx);
            return service;
        }

        /** Notifies text to the subscribed client in chunks of at most 20 bytes. */
        public static void notify(BluetoothGatt gatt, BluetoothGattCallback client, BluetoothGattService service, String text) {
            BluetoothGattCharacteristic tx = service.getCharacteristic(TX);
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            for (int i = 0; i < bytes.length; i += 20) {
                tx.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
                client.onCharacteristicChanged(gatt, tx);
            }
        }
    }

    /** Listens on a free loopback port; returns the port. */
    public int listenTcp(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        return server.getLocalPort();
    }

    /** Sends text to the TCP client, waiting for it to connect first. */
    public void sendTcp(String text) throws IOException {
        if (client == null) client = server.accept();
        OutputStream out = client.getOutputStream();
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    public void close() throws IOException {
        if (client != null) client.close();
        if (server != null) server.close();
    }

    /** $GPGGA fix (MSL altitude, geoid separation 0), CR/LF ended. */
    public static String gga(double lat, double lon, int altitude, int satellites) {
        return sentence(String.format(Locale.US, "GPGGA,101530.00,%02d%07.4f,%s,%03d%07.4f,%s,1,%02d,0.9,%d.0,M,0.0,M,,",
                (int) Math.abs(lat), (Math.abs(lat) % 1) * 60, lat < 0 ? "S" : "N",
                (int) Math.abs(lon), (Math.abs(lon) % 1) * 60, lon < 0 ? "W" : "E", satellites, altitude));
    }

    /** $LK8EX1 with the static pressure in Pa (altitude left to the app), CR/LF ended. */
    public static String lk8ex1(int pressurePa) {
        return sentence("LK8EX1," + pressurePa + ",99999,9999,20,999,");
    }

    private static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
        return "$" + body + String.format("*%02X\r\n", sum);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        InstrumentPeer peer = new InstrumentPeer();
        int port = peer.listenTcp(args.length > 0 ? Integer.parseInt(args[0]) : 4353);
        System.out.println("instrument stand-in on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
        for (int i = 0; ; i++) {
            try {
                peer.sendTcp(gga(46.375, 13.5, 1200 + i, 8) + lk8ex1(88000 - i * 12));
            } catch (IOException e) {
                peer.client = null;
            }
            Thread.sleep(1000);
        }
    }
}
