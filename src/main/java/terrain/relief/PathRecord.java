package terrain.relief;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reader of a tile's vector features (.fea). The file is a sequence of big-endian records:
 * int type, int point count, then for each point float longitude, float latitude. Type 20 are
 * thermal hotspots (points); other types are lines drawn over the relief.
 */
public class PathRecord {
    /** Type of the box that marks a tile without map data. */
    public static final int NO_DATA = 0;
    /** Thermal hotspots. */
    public static final int HOTSPOT = 20;

    private DataInputStream in;

    public static class PathSegment {
        public int type;
        /** longitude, latitude pairs */
        public float[] coords;
    }

    public void open(String path) throws IOException {
        in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
    }

    /** The next feature, or null at the end of the file. */
    public PathSegment next() throws IOException {
        int type;
        try {
            type = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        int count = in.readInt();
        if (count < 0 || count > 1000000) throw new IOException("bad feature record");
        PathSegment segment = new PathSegment();
        segment.type = type;
        segment.coords = new float[count * 2];
        for (int i = 0; i < segment.coords.length; i++) {
            segment.coords[i] = in.readFloat();
        }
        return segment;
    }

    public void close() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to release
            }
            in = null;
        }
    }

    /** A closed box around a tile that has no map data. */
    public PathSegment rectangle(float minLat, float minLon, float maxLat, float maxLon) {
        PathSegment segment = new PathSegment();
        segment.type = NO_DATA;
        segment.coords = new float[]{minLon, minLat, maxLon, minLat, maxLon, maxLat, minLon, maxLat, minLon, minLat};
        return segment;
    }
}
