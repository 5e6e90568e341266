package callbacks;

/**
 * Receives the progress of a long job, e.g. the percentage sent by Helper.uploadMultipart.
 */
public interface ResultCallback {
    void onProgress(Object progress);
}
