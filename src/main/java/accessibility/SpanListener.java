package accessibility;

import android.os.Bundle;

/**
 * Receives the click of an AccessibleSpan: the span's action and the arguments that name the span.
 */
public interface SpanListener {

    void onSpanClicked(int action, Bundle args);
}
