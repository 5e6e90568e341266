/*
 * Holds traceRay's reach and up to 1000 samples; count tells how many are valid.
 */
package airspace;

public class Ray {
    public int[] samples;
    public int count;
    public float length = 20;

    public Ray() {
        samples = new int[1000];
    }
}
