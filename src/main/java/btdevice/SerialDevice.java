/*
 * connect starts a reader thread that loops until disconnect sets closing: it opens a link of the
 * given kind, reads it until it ends, fails or goes silent, closes it, reports state 0 and waits
 * before the next try. The reader thread never touches the parser or the listener. It posts each
 * candidate sentence, and every state change, to the main looper, where the parse and the
 * callbacks run. The volatile fields closing, linked and link are shared by both threads.
 * disconnect, on the main thread, sets closing and closes link, which lets a blocked read or
 * connect on the reader thread fail and the loop end.
 */
package btdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.rentatec.FlyMeApplication;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

/**
 * An instrument that streams text sentences over classic Bluetooth (SPP, "bt"), USB serial
 * ("usb", CDC-ACM bulk endpoint) or TCP ("tcp", a local NMEA server). A reader thread splits the
 * bytes into sentences like BleDevice and hands them to the listener on the main thread; a lost
 * link, or 10 s without a sentence, closes it and it reconnects after 5 s until disconnect.
 */
public class SerialDevice extends BaseDevice {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /** The TCP instrument (a local NMEA server); a test points them at its own loopback server. */
    public static String tcpHost = "localhost";
    public static int tcpPort = 4353;
    /**
     * SILENCE_MS is used in two places: as the TCP connect and read timeout, and as the longest
     * gap between sentences that read accepts.
     */
    private static final int SILENCE_MS = 10000;
    private static final long RETRY_DELAY_MS = 5000;

    private final Context context;
    private final int type;
    private final String kind;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PacketParser parser = new PacketParser();
    private String address;
    private String deviceName = "-";
    /**
     * Set by disconnect and checked by the loops and by every posted runnable, so nothing queued
     * before a disconnect runs after it.
     */
    private volatile boolean closing;
    private volatile boolean linked;
    /**
     * The object to close to end the current attempt. It is assigned before the blocking connect,
     * so disconnect can also abort a connect that is still in progress.
     */
    private volatile Closeable link;
    private Thread reader;

    public SerialDevice(Context context, DeviceListener deviceListener, int type, String kind) {
        this.context = context;
        this.listener = deviceListener;
        this.type = type;
        this.kind = kind;
    }

    @Override
    public void connect(String deviceAddress) {
        address = deviceAddress;
        closing = false;
        reader = new Thread(this::readLoop, "SerialDevice");
        reader.start();
    }

    private void readLoop() {
        while (!closing) {
            try {
                InputStream in = open();
                // A null stream means no usable link. The attempt still goes through close, state
                // 0 and the retry wait.
                if (in != null) read(in);
            } catch (IOException | RuntimeException e) {
                DebugLog.log("serial " + kind + ": " + e);
            }
            // Runs after every attempt, whether it failed or not, so a half-open socket or USB
            // connection is released before the retry.
            closeLink();
            post(() -> setState(0));
            if (!closing) FlyMeApplication.sleepQuietly(RETRY_DELAY_MS);
        }
    }

    private InputStream open() throws IOException {
        post(() -> setState(2));
        if (kind.equals("tcp")) {
            Socket socket = new Socket();
            link = socket;
            socket.connect(new InetSocketAddress(tcpHost, tcpPort), SILENCE_MS);
            // A blocked TCP read throws after 10 s without bytes. The silence check in read only
            // runs once bytes arrive, so this timeout covers a link that stays quiet.
            socket.setSoTimeout(SILENCE_MS);
            deviceName = "TCP " + tcpHost + ":" + tcpPort;
            return socket.getInputStream();
        }
        if (kind.equals("usb")) {
            return openUsb();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, a disabled adapter or no address, the state becomes 4 and no socket is
        // made.
        if (adapter == null || !adapter.isEnabled() || address == null) {
            post(() -> setState(4));
            return null;
        }
        BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
        link = socket;
        // Discovery is cancelled before the blocking connect, as an ongoing scan slows Bluetooth
        // connections.
        adapter.cancelDiscovery();
        socket.connect();
        String name = socket.getRemoteDevice().getName();
        if (name != null) deviceName = name;
        return socket.getInputStream();
    }

    /** The first attached USB device with a bulk IN endpoint, read as a serial line. */
    private InputStream openUsb() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) return null;
        for (UsbDevice usb : manager.getDeviceList().values()) {
            // Devices without USB permission are skipped; no permission is requested here.
            if (!manager.hasPermission(usb)) continue;
            for (int i = 0; i < usb.getInterfaceCount(); i++) {
                UsbInterface intf = usb.getInterface(i);
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint ep = intf.getEndpoint(j);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK || ep.getDirection() != UsbConstants.USB_DIR_IN) continue;
                    final UsbDeviceConnection conn = manager.openDevice(usb);
                    // The first bulk IN endpoint wins. If its device cannot be opened or claimed,
                    // the search stops there and no other device is tried.
                    if (conn == null || !conn.claimInterface(intf, true)) return null;
                    // CDC-ACM: 115200 8N1, DTR and RTS on
                    byte[] lineCoding = {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8};
                    conn.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, 1000);
                    conn.controlTransfer(0x21, 0x22, 0x03, 0, null, 0, 1000);
                    // Wrapping the connection as a Closeable lets closeLink treat USB like the
                    // sockets.
                    link = conn::close;
                    deviceName = usb.getProductName() != null ? usb.getProductName() : usb.getDeviceName();
                    return new UsbInputStream(conn, ep);
                }
            }
        }
        return null;
    }

    private void read(InputStream in) throws IOException {
        StringBuilder rxBuffer = new StringBuilder();
        byte[] data = new byte[512];
        // Starting the timer at open gives a fresh link 10 s to produce its first sentence.
        long lastSentence = System.currentTimeMillis();
        while (!closing) {
            int n = in.read(data);
            if (n < 0) return;
            for (int k = 0; k < n; k++) {
                int c = data[k] & 0xFF;
                // For "AB\r\n$X": CR flushes "AB", LF finds the buffer empty and is dropped, '$'
                // starts a new buffer and keeps the '$', and X is appended. A '$' in the middle of
                // a buffer flushes what came before it.
                if (c == '\r' || c == '\n' || (c == '$' && rxBuffer.length() > 0)) {
                    // The silence timer is refreshed by the prefix test in dispatch, not by the
                    // parse, because the parse happens later on the main thread.
                    if (rxBuffer.length() > 0 && dispatch(rxBuffer.toString())) lastSentence = System.currentTimeMillis();
                    rxBuffer.setLength(0);
                    if (c != '$') continue;
                }
                rxBuffer.append((char) c);
            }
            // Checked once per chunk. USB transfers return after at most 1 s even with no data, so
            // for USB this check runs at least that often.
            if (System.currentTimeMillis() - lastSentence > SILENCE_MS) return;
        }
    }

    private boolean dispatch(final String sentence) {
        post(() -> {
            // The parser runs only on the main thread, so its fields are never shared with the
            // reader thread.
            if (closing || !parser.parse(sentence)) return;
            if (parser.hasAltitude) listener.onAltitude(parser.altitude, parser.pressure, parser.time);
            if (parser.hasFix) listener.onFix(parser.latitude, parser.longitude, (short) parser.gpsAltitude, parser.time, parser.satellites);
            linked = true;
            setState(3);
        });
        // This is true for anything starting with "$" or "PRS", even if the parse later rejects
        // it.
        return sentence.startsWith("$") || sentence.startsWith("PRS");
    }

    private void post(final Runnable r) {
        mainHandler.post(() -> {
            if (!closing) r.run();
        });
    }

    private void closeLink() {
        Closeable c = link;
        link = null;
        linked = false;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    public String getAddress() {
        // Bluetooth reports the remote address; usb and tcp report their kind string.
        return kind.equals("bt") ? address : kind;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getName() {
        return deviceName;
    }

    @Override
    public boolean isConnected() {
        // Requires both a parsed sentence since the last close and state 3.
        return linked && state == 3;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void disconnect() {
        closing = true;
        closeLink();
        if (reader != null) reader.interrupt();
        // The state is set directly, because post would now drop it with closing already true.
        setState(0);
    }

    /** Reads a bulk IN endpoint as a stream (1 s transfers, so the silence check keeps running). */
    private static class UsbInputStream extends InputStream {
        private final UsbDeviceConnection conn;
        private final UsbEndpoint ep;

        UsbInputStream(UsbDeviceConnection conn, UsbEndpoint ep) {
            this.conn = conn;
            this.ep = ep;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            int n = read(b);
            return n <= 0 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] b) {
            // bulkTransfer gives a negative count on error or timeout. Clamping it to 0 means read
            // sees an empty chunk, never end of stream, so a quiet USB link is ended only by the
            // silence check.
            int n = conn.bulkTransfer(ep, b, b.length, 1000);
            return Math.max(n, 0);
        }
    }
}
