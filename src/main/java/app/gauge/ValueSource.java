package app.gauge;

/**
 * Provides a value text.
 */
public interface ValueSource {
    String getText();
}
