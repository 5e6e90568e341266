package track;

/** The recorded track handed to the score optimiser: lat (xs), lon (ys) and point indices. */
public class TrackData {
    public float[] xs;
    public float[] ys;
    public int[] indices;
    public long startTime;
    public float firstX;
    public float firstY;

    /** Marks the track as built; the arrays are complete by then, so nothing is left to prepare. */
    public void finish() {
    }
}
