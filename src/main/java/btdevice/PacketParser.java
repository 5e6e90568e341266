package btdevice;

/**
 * Reads one text sentence of an instrument (without CR/LF) and leaves its values in the public
 * fields. Understood: $LK8EX1 (pressure, baro altitude), $GPGGA/$GNGGA (fix), $XCTRC (XC Tracer:
 * fix and raw pressure) and BlueFly "PRS <hex Pa>". A sentence with a wrong *hh checksum, or any
 * other sentence, is refused.
 */
public class PacketParser {
    public boolean hasAltitude;
    /** Barometric altitude, m (ISA standard atmosphere when only pressure is sent). */
    public float altitude;
    /** Static pressure, hPa. */
    public float pressure;

    public boolean hasFix;
    /** Decimal degrees, south and west negative. */
    public float latitude;
    public float longitude;
    /** GPS height above the ellipsoid, m (the app subtracts the geoid itself, like for the phone GPS). */
    public int gpsAltitude;
    public int satellites;

    /** Phone clock (epoch ms) when the sentence was read; the silence check compares it with now. */
    public long time;

    public boolean parse(String sentence) {
        hasAltitude = false;
        hasFix = false;
        time = System.currentTimeMillis();
        if (sentence == null) return false;
        sentence = sentence.trim();
        try {
            if (sentence.startsWith("PRS ")) {
                return setPressure(Integer.parseInt(sentence.substring(4).trim(), 16) / 100f);
            }
            if (!sentence.startsWith("$")) return false;
            int star = sentence.indexOf('*');
            String body = star < 0 ? sentence.substring(1) : sentence.substring(1, star);
            if (star >= 0 && star + 3 <= sentence.length()) {
                int sum = 0;
                for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
                if (sum != Integer.parseInt(sentence.substring(star + 1, star + 3), 16)) return false;
            }
            String[] f = body.split(",", -1);
            if (f[0].equals("LK8EX1")) return parseLk8ex1(f);
            if (f[0].length() == 5 && f[0].endsWith("GGA")) return parseGga(f);
            if (f[0].equals("XCTRC")) return parseXctrc(f);
        } catch (RuntimeException e) {
            // a malformed number: the sentence is not understood
        }
        return false;
    }

    // $LK8EX1,pressure Pa,altitude m|99999,vario cm/s|9999,temperature|99,battery|999
    private boolean parseLk8ex1(String[] f) {
        int pa = f[1].isEmpty() ? 999999 : (int) Float.parseFloat(f[1]);
        int alt = f[2].isEmpty() ? 99999 : (int) Float.parseFloat(f[2]);
        if (pa != 999999 && pa > 0) {
            setPressure(pa / 100f);
            if (alt != 99999) altitude = alt;
            return true;
        }
        if (alt == 99999) return false;
        pressure = 0;
        altitude = alt;
        hasAltitude = true;
        return true;
    }

    // $GPGGA,hhmmss,ddmm.mmm,N,dddmm.mmm,E,quality,satellites,hdop,altitude,M,geoid separation,M,...
    private boolean parseGga(String[] f) {
        if (f.length < 10) return false;
        int quality = f[6].isEmpty() ? 0 : Integer.parseInt(f[6]);
        if (quality <= 0 || f[2].isEmpty() || f[4].isEmpty()) return true;
        latitude = degrees(f[2], f[3]);
        longitude = degrees(f[4], f[5]);
        satellites = f[7].isEmpty() ? 0 : Integer.parseInt(f[7]);
        float alt = f[9].isEmpty() ? 0 : Float.parseFloat(f[9]);
        if (f.length > 11 && !f[11].isEmpty()) alt += Float.parseFloat(f[11]);
        gpsAltitude = Math.round(alt);
        hasFix = true;
        return true;
    }

    // $XCTRC,year,month,day,hour,minute,second,centisecond,lat,lon,altitude,speed,course,climb,,,,raw pressure hPa,battery
    private boolean parseXctrc(String[] f) {
        if (f.length < 18) return false;
        if (!f[8].isEmpty() && !f[9].isEmpty()) {
            latitude = Float.parseFloat(f[8]);
            longitude = Float.parseFloat(f[9]);
            gpsAltitude = f[10].isEmpty() ? 0 : Math.round(Float.parseFloat(f[10]));
            satellites = 0;
            hasFix = latitude != 0 || longitude != 0;
        }
        if (!f[17].isEmpty()) setPressure(Float.parseFloat(f[17]));
        return hasFix || hasAltitude;
    }

    private boolean setPressure(float hPa) {
        if (hPa <= 0) return false;
        pressure = hPa;
        altitude = (float) (44330.0 * (1.0 - Math.pow(hPa / 1013.25, 1.0 / 5.255)));
        hasAltitude = true;
        return true;
    }

    // ddmm.mmmm / dddmm.mmmm with hemisphere letter
    private static float degrees(String value, String hemisphere) {
        double v = Double.parseDouble(value);
        int deg = (int) (v / 100);
        double d = deg + (v - deg * 100) / 60.0;
        if (hemisphere.equals("S") || hemisphere.equals("W")) d = -d;
        return (float) d;
    }
}
