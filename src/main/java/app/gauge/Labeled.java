package app.gauge;

/**
 * Provides a label text.
 */
public interface Labeled {
    String getLabel();
}
