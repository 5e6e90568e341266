package geo;

/** Running sums of the integer points of a path. */
public class PathSummary {
    private int sumX;
    private int sumY;

    public void add(int x, int y) {
        sumX += x;
        sumY += y;
    }

    public int sumX() {
        return sumX;
    }

    public int sumY() {
        return sumY;
    }
}
