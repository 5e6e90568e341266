/*
 * Clickable text span that, when tapped, puts its id in a Bundle under the key
 * ACCESSIBILITY_CLICKABLE_SPAN_ID and passes its stored action with that Bundle to its listener.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibleSpan extends ClickableSpan {

    private final int spanId;
    private final SpanListener listener;
    private final int action;

    public AccessibleSpan(int id, SpanListener listener, int action) {
        spanId = id;
        this.listener = listener;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        Bundle arguments = new Bundle();
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        listener.onSpanClicked(action, arguments);
    }
}
