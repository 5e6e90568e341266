package l1;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import types.PoiPoint;

/**
 * Reads a SeeYou .cup waypoint file:
 * name,code,country,lat,lon,elev,style,... with quoted fields, lat DDMM.mmmN, lon DDDMM.mmmE,
 * elevation in m or ft; the task section after "-----Related Tasks-----" is not read.
 */
public class WaypointReader {

    /** The comma separated fields of a .cup line, quotes removed. */
    public static List<String> fields(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    sb.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                out.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        out.add(sb.toString().trim());
        return out;
    }

    /** DDMM.mmmN / DDDMM.mmmE to signed degrees. */
    private static float coordinate(String s, int degDigits) {
        char hemi = Character.toUpperCase(s.charAt(s.length() - 1));
        float deg = Integer.parseInt(s.substring(0, degDigits));
        float min = Float.parseFloat(s.substring(degDigits, s.length() - 1));
        float v = deg + min / 60f;
        return hemi == 'S' || hemi == 'W' ? -v : v;
    }

    private static int elevation(String s) {
        String t = s.trim().toLowerCase();
        if (t.isEmpty())
            return 0;
        if (t.endsWith("ft"))
            return Math.round(Float.parseFloat(t.substring(0, t.length() - 2).trim()) * 0.3048f);
        if (t.endsWith("m"))
            t = t.substring(0, t.length() - 1).trim();
        return Math.round(Float.parseFloat(t));
    }

    /** The waypoint of a line's fields, null for the header line or a line that is too short. */
    public static PoiPoint point(List<String> f) {
        if (f.size() < 6 || f.get(0).equalsIgnoreCase("name"))
            return null;
        PoiPoint p = new PoiPoint();
        p.name = f.get(0);
        p.lat = coordinate(f.get(3), 2);
        p.lon = coordinate(f.get(4), 3);
        p.altitude = elevation(f.get(5));
        String style = f.size() > 6 ? f.get(6) : "";
        p.type = style.isEmpty() ? '0' : style.charAt(0);
        return p;
    }

    public List read(String path) throws Exception {
        ArrayList<PoiPoint> points = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (first && line.startsWith("\uFEFF"))
                    line = line.substring(1);
                first = false;
                if (line.trim().isEmpty())
                    continue;
                if (line.startsWith("-----Related Tasks-----"))
                    break;
                PoiPoint p = point(fields(line));
                if (p != null)
                    points.add(p);
            }
        }
        return points;
    }
}
