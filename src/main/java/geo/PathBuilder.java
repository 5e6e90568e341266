package geo;

import java.util.ArrayList;

/** Collects the integer plane points of a path. */
public class PathBuilder {
    private final ArrayList<int[]> points = new ArrayList<>();

    public void add(int x, int y) {
        points.add(new int[]{x, y});
    }
}
