package track;

/** The recorded track handed to the score optimiser: lat (xs), lon (ys) and point indices. */
public class TrackData {
    public float[] xs;
    public float[] ys;
    public int[] indices;
    public long startTime;
    public float firstX;
    public float firstY;
    /** Number of points. */
    public int size;

    /** Readies the arrays for the optimiser. */
    public void finish() {
        size = xs == null ? 0 : xs.length;
    }
}
