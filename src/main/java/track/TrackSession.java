package track;

import common.DateUtil;

import igc.IgcWriter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads an IGC file fix by fix. Each advance() moves to the next B record that can be read;
 * lines that are not whole B records are skipped. Header lines give the date (HFDTE) and the
 * UTC offset (HFTZN); the L markers of IgcWriter mark the thermal segments.
 */
public class TrackSession {
    /** Position of the current fix in degrees, altitude in metres (GNSS, else pressure). */
    public float latitude;
    public float longitude;
    public int altitude;
    /** UTC seconds since midnight of the flight date (past 86400 after midnight). */
    public int seconds;
    /** Time of the current fix, ms since epoch (for a replay: shifted so the first fix is "now"). */
    public long currentTime;
    /** UTC midnight of the flight date (HFDTE) in ms since epoch; 0 without a date. */
    public long startMillis;
    /** Seconds of the first fix and of the current one. */
    public int startTime;
    public int endTime;

    private BufferedReader reader;
    private final int sampling;
    private final TrackState state;
    private long replayStart = -1;
    private boolean hasFix = false;
    private int lastRaw = -1;
    private int dayOffset = 0;

    public TrackSession(String path) {
        this(path, 0, null);
    }

    /** Keeps at most one fix per sampling seconds (0 = every fix). */
    public TrackSession(String path, int sampling, TrackState state) {
        this.sampling = sampling;
        this.state = state != null ? state : new TrackState();
        if (path != null) {
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                reader = null;
            }
        }
    }

    /** For a replay: the fixes are stamped as if the flight started at the given yyyyMMddHHmmss. */
    public TrackSession(String path, String now) {
        this(path, 0, null);
        replayStart = DateUtil.parseDate(now).getTime();
    }

    /** Reads the next fix; false at the end of the file or when it cannot be read. */
    public boolean advance() {
        if (reader == null)
            return false;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("B")) {
                    if (readFix(line))
                        return true;
                } else if (line.startsWith("HFDTE")) {
                    readDate(line);
                } else if (line.startsWith("HFTZN")) {
                    readOffset(line);
                } else if (line.startsWith(IgcWriter.SEGMENT_START)) {
                    state.inSegment = true;
                } else if (line.startsWith(IgcWriter.SEGMENT_END)) {
                    state.inSegment = false;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    private boolean readFix(String line) {
        if (line.length() < 35)
            return false;
        int raw;
        float lat, lon;
        int alt;
        try {
            raw = Integer.parseInt(line.substring(1, 3)) * 3600
                    + Integer.parseInt(line.substring(3, 5)) * 60
                    + Integer.parseInt(line.substring(5, 7));
            lat = Integer.parseInt(line.substring(7, 9)) + Integer.parseInt(line.substring(9, 14)) / 60000f;
            char ns = line.charAt(14);
            lon = Integer.parseInt(line.substring(15, 18)) + Integer.parseInt(line.substring(18, 23)) / 60000f;
            char ew = line.charAt(23);
            if ((ns != 'N' && ns != 'S') || (ew != 'E' && ew != 'W'))
                return false;
            if (ns == 'S') lat = -lat;
            if (ew == 'W') lon = -lon;
            int pressureAlt = Integer.parseInt(line.substring(25, 30));
            int gnssAlt = Integer.parseInt(line.substring(30, 35));
            alt = gnssAlt != 0 ? gnssAlt : pressureAlt;
        } catch (NumberFormatException e) {
            return false;
        }

        // A flight that goes past UTC midnight starts again at 0.
        if (lastRaw >= 0 && raw < lastRaw - 43200)
            dayOffset += 86400;
        lastRaw = raw;
        int s = raw + dayOffset;

        if (hasFix && sampling > 0 && s - endTime < sampling)
            return false;

        if (!hasFix) {
            hasFix = true;
            startTime = s;
        }
        endTime = s;
        seconds = s;
        latitude = lat;
        longitude = lon;
        altitude = alt;
        if (replayStart >= 0)
            currentTime = replayStart + (s - startTime) * 1000L;
        else
            currentTime = startMillis + s * 1000L;
        return true;
    }

    /** HFDTEddmmyy or HFDTEDATE:ddmmyy[,nn]. */
    private void readDate(String line) {
        int i = line.indexOf(':');
        String d = (i >= 0 ? line.substring(i + 1) : line.substring(5)).trim();
        if (d.length() < 6)
            return;
        try {
            int day = Integer.parseInt(d.substring(0, 2));
            int month = Integer.parseInt(d.substring(2, 4));
            int year = Integer.parseInt(d.substring(4, 6));
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            c.clear();
            c.set(year < 80 ? 2000 + year : 1900 + year, month - 1, day);
            startMillis = c.getTimeInMillis();
        } catch (NumberFormatException e) {
            // no date: startMillis stays 0
        }
    }

    /** HFTZNTIMEZONE:hours (e.g. 2.00 or -3.5). */
    private void readOffset(String line) {
        int i = line.indexOf(':');
        String v = (i >= 0 ? line.substring(i + 1) : line.substring(5)).trim();
        int end = 0;
        while (end < v.length() && "+-.0123456789".indexOf(v.charAt(end)) >= 0)
            end++;
        try {
            state.timeOffsetSec = Math.round(Float.parseFloat(v.substring(0, end)) * 3600);
        } catch (NumberFormatException e) {
            state.timeOffsetSec = 0;
        }
    }

    public void close() {
        if (reader == null)
            return;
        try {
            reader.close();
        } catch (IOException e) {
            // nothing to do
        }
        reader = null;
    }

    /** Ends the session; the file is closed. */
    public void finish() {
        close();
    }
}
