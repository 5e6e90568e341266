package igc;

import android.os.Build;

import com.rentatec.FlyMeApplication;
import com.rentatec.Settings;

import geo.GeoPoint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes an IGC flight log: A and H header, one B record per fix, L notes and the
 * flying-segment markers, and a G record when a signing key is given. Every record
 * is written through at once, so the file is readable even if close() is never called.
 */
public class IgcWriter {
    /** L record text that opens and closes a flying segment (read back by track.TrackSession). */
    public static final String SEGMENT_START = "LXFMSEGMENT START";
    public static final String SEGMENT_END = "LXFMSEGMENT END";

    private final String path;
    private final int utcOffsetSec;
    private final boolean hasOffset;
    private FileOutputStream out;
    private Mac mac;
    private boolean headerDone = false;
    private long firstTime = 0;
    private long lastTime = 0;
    private final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);

    public IgcWriter(String path) throws IOException {
        this(path, 0, null, false);
    }

    public IgcWriter(String path, int utcOffsetSec, String key) throws IOException {
        this(path, utcOffsetSec, key, true);
    }

    private IgcWriter(String path, int utcOffsetSec, String key, boolean hasOffset) throws IOException {
        this.path = path;
        this.utcOffsetSec = utcOffsetSec;
        this.hasOffset = hasOffset;
        out = new FileOutputStream(path, false);
        if (key != null && !key.isEmpty()) {
            try {
                mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        String id = Settings.getFmid();
        if (id == null || id.isEmpty())
            id = "000";
        line("AXFM" + id + "FlyMe");
    }

    private void line(String text) {
        if (out == null)
            return;
        byte[] bytes = (text + "\r\n").getBytes(StandardCharsets.US_ASCII);
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            FlyMeApplication.logException(e);
        }
        if (mac != null)
            mac.update(bytes);
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /** The H records; the date comes from the first record written. */
    private void header(long timeMs) {
        if (headerDone)
            return;
        headerDone = true;
        utc.setTimeInMillis(timeMs);
        line(String.format(Locale.US, "HFDTE%02d%02d%02d", utc.get(Calendar.DAY_OF_MONTH),
                utc.get(Calendar.MONTH) + 1, utc.get(Calendar.YEAR) % 100));
        line("HFFXA035");
        line("HFPLTPILOTINCHARGE:" + text(Settings.getFullName()));
        line("HFGTYGLIDERTYPE:" + text(Settings.getGliderModel()));
        line("HFCIDCOMPETITIONID:" + text(Settings.getCivlId()));
        line("HFDTM100GPSDATUM:WGS-1984");
        if (hasOffset)
            line(String.format(Locale.US, "HFTZNTIMEZONE:%.2f", utcOffsetSec / 3600.0));
        line("HFRFWFIRMWAREVERSION:" + Build.VERSION.RELEASE);
        line("HFRHWHARDWAREVERSION:" + Build.MANUFACTURER + " " + Build.MODEL);
        line("HFPRSPRESSALTSENSOR:Baro/" + (FlyMeApplication.varioFilter != null
                ? FlyMeApplication.varioFilter.getSensorModel() : "none"));
        line("HFFTYFRTYPE:FlyMe," + text(Settings.getFmid()));
    }

    private static String coordinate(float deg, int degDigits, char pos, char neg) {
        char hemi = deg < 0 ? neg : pos;
        int milliMinutes = Math.round(Math.abs(deg) * 60000f);
        int d = milliMinutes / 60000;
        int mm = milliMinutes % 60000;
        return String.format(Locale.US, "%0" + degDigits + "d%05d%c", d, mm, hemi);
    }

    /** Appends a B record; baroAlt is the pressure altitude in metres (0 = none). */
    public void write(GeoPoint fix, float baroAlt) throws IOException {
        if (out == null)
            throw new IOException("IGC log closed: " + path);
        header(fix.time);
        if (firstTime == 0)
            firstTime = fix.time;
        lastTime = fix.time;
        utc.setTimeInMillis(fix.time);
        line(String.format(Locale.US, "B%02d%02d%02d%s%sA%05d%05d",
                utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND),
                coordinate(fix.lat, 2, 'N', 'S'), coordinate(fix.lon, 3, 'E', 'W'),
                Math.round(baroAlt), fix.altitude));
    }

    public void writeFix(GeoPoint fix, float baroAlt) throws IOException {
        write(fix, baroAlt);
    }

    /** Appends an L record with free text. */
    public void writeNote(String note) {
        header(System.currentTimeMillis());
        line("LXFM" + note);
    }

    public void startThermal() {
        header(System.currentTimeMillis());
        line(SEGMENT_START);
    }

    public void endThermal() {
        header(System.currentTimeMillis());
        line(SEGMENT_END);
    }

    /** Seconds from the first to the last B record. */
    public int getDurationSeconds() {
        return (int) ((lastTime - firstTime) / 1000);
    }

    /** The recorded duration in seconds, as kept for the track list. */
    public int getRecordedSeconds() {
        return getDurationSeconds();
    }

    public String getPath() {
        return path;
    }

    /** Writes the G record (only with a key) and closes the file. */
    public void close() throws IOException {
        if (out == null)
            return;
        if (mac != null) {
            byte[] sig = mac.doFinal();
            StringBuilder sb = new StringBuilder();
            for (byte b : sig)
                sb.append(String.format(Locale.US, "%02X", b & 0xff));
            mac = null;
            line("G" + sb.substring(0, 32));
            line("G" + sb.substring(32));
        }
        out.close();
        out = null;
    }
}
