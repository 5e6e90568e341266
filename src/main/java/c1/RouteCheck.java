package c1;

import geo.Projection;
import track.TrackData;

/**
 * Online-contest optimiser over the recorded track points: free distance through up to
 * three turnpoints, flat triangle and FAI triangle (each leg at least 28 % of the
 * perimeter). A triangle counts when its start and finish come within 20 % of the
 * perimeter; its distance is the perimeter less that gap. Points: free 1.0, flat 1.2,
 * FAI 1.4 per km; the type with the most points wins.
 */
public class RouteCheck {
    private static final int MAX_POINTS = 400;
    private static final float[] FACTORS = {0, 1.0f, 1.2f, 1.4f};

    /** use every point (no thinning before the triangle search) */
    public boolean allPoints;
    /** also search triangles (else free distance only) */
    public boolean searchTriangles = false;

    public final Turnpoint pointA = new Turnpoint();
    public final Turnpoint pointB = new Turnpoint();
    public final Turnpoint pointC = new Turnpoint();
    public Result trackResult;

    public static class Fix {
        public float lat, lon, alt;
    }

    public static class Turnpoint {
        private final Fix fix = new Fix();
        public int index = -1;

        public Fix fix() {
            return fix;
        }
    }

    public static class Result {
        /** 1 free, 2 flat triangle, 3 FAI triangle */
        public int type;
        /** km */
        public float distance;
        public float points;
    }

    private float[] lats, lons;
    private float[][] dist;
    private int n;

    public RouteCheck(boolean allPoints) {
        this.allPoints = allPoints;
    }

    private void setPoint(Turnpoint tp, int i) {
        tp.index = i;
        tp.fix.lat = lats[i];
        tp.fix.lon = lons[i];
        tp.fix.alt = 0;
    }

    private void load(TrackData track) {
        int total = track.xs.length;
        n = total;
        if (!allPoints && total > MAX_POINTS) {
            n = MAX_POINTS;
        }
        lats = new float[n];
        lons = new float[n];
        for (int i = 0; i < n; i++) {
            int src = n == total ? i : (int) ((long) i * (total - 1) / (n - 1));
            lats[i] = track.xs[src];
            lons[i] = track.ys[src];
        }
        dist = new float[n][n];
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++) {
                float d = Projection.distance(lats[i], lons[i], lats[j], lons[j]);
                dist[i][j] = d;
                dist[j][i] = d;
            }
    }

    /** Free distance from start through 3 turnpoints to finish (points in track order). */
    private Result freeDistance() {
        int legs = 4;
        float[][] best = new float[legs + 1][n];
        int[][] from = new int[legs + 1][n];
        for (int k = 1; k <= legs; k++) {
            for (int j = 0; j < n; j++) {
                float b = -1;
                int bi = j;
                for (int i = 0; i <= j; i++) {
                    float v = best[k - 1][i] + dist[i][j];
                    if (v > b) {
                        b = v;
                        bi = i;
                    }
                }
                best[k][j] = b;
                from[k][j] = bi;
            }
        }
        int end = 0;
        for (int j = 1; j < n; j++)
            if (best[legs][j] > best[legs][end])
                end = j;
        int[] route = new int[legs + 1];
        route[legs] = end;
        for (int k = legs; k > 0; k--)
            route[k - 1] = from[k][route[k]];
        setPoint(pointA, route[1]);
        setPoint(pointB, route[2]);
        setPoint(pointC, route[3]);
        Result r = new Result();
        r.type = 1;
        r.distance = best[legs][end];
        r.points = r.distance * FACTORS[1];
        return r;
    }

    /** Best flat or FAI triangle; the result holds the better of the two by points. */
    private Result triangles() {
        // gap[i][k]: the shortest start-finish gap with start at or before i and finish at or after k
        float[][] gap = new float[n][n];
        for (int i = 0; i < n; i++) {
            for (int k = n - 1; k >= i; k--) {
                float g = dist[i][k];
                if (i > 0 && gap[i - 1][k] < g)
                    g = gap[i - 1][k];
                if (k < n - 1 && gap[i][k + 1] < g)
                    g = gap[i][k + 1];
                gap[i][k] = g;
            }
        }
        Result best = null;
        int[] bestTp = null;
        for (int i = 0; i < n; i++) {
            for (int k = i + 2; k < n; k++) {
                float closing = gap[i][k];
                float dik = dist[i][k];
                for (int j = i + 1; j < k; j++) {
                    float a = dist[i][j], b = dist[j][k];
                    float perimeter = a + b + dik;
                    if (perimeter <= 0 || closing > 0.2f * perimeter)
                        continue;
                    float min = Math.min(dik, Math.min(a, b));
                    int type = min >= 0.28f * perimeter ? 3 : 2;
                    float distance = perimeter - closing;
                    float points = distance * FACTORS[type];
                    if (best == null || points > best.points) {
                        if (best == null)
                            best = new Result();
                        best.type = type;
                        best.distance = distance;
                        best.points = points;
                        bestTp = new int[]{i, j, k};
                    }
                }
            }
        }
        if (best != null) {
            setPoint(pointA, bestTp[0]);
            setPoint(pointB, bestTp[1]);
            setPoint(pointC, bestTp[2]);
        }
        return best;
    }

    /** Runs the optimisation; true when a result exists (then trackResult and pointA..C are set). */
    public boolean optimise(TrackData track) {
        trackResult = null;
        if (track.xs.length < 2)
            return false;
        load(track);
        Result free = freeDistance();
        trackResult = free;
        if (searchTriangles) {
            int a = pointA.index, b = pointB.index, c = pointC.index;
            Result tri = triangles();
            if (tri != null && tri.points > free.points) {
                trackResult = tri;
            } else {
                setPoint(pointA, a);
                setPoint(pointB, b);
                setPoint(pointC, c);
            }
        }
        return trackResult.distance > 0;
    }
}
