package geo;

/** Receives the result of an asynchronous job (a fix, a sample, elevations). */
public interface ResultCallback {
    void onResult(Object result);
}
