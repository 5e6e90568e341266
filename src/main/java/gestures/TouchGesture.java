package gestures;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.rentatec.FlyMeApplication;

/**
 * One touch gesture on a map view: after handle() the state tells whether it is a tap, a pan
 * (delta = pixel movement since the last event) or a zoom (scale = startScale times the pinch
 * ratio). handle() returns false when the gesture ends.
 */
public class TouchGesture {
    public static final int TAP = 1;
    public static final int PAN = 2;
    public static final int ZOOM = 3;

    public float startScale = 1f;
    public float scale = 1f;
    public float[] delta = new float[2];
    public int state;

    private final float touchSlop = ViewConfiguration.get(FlyMeApplication.getInstance()).getScaledTouchSlop();
    private float downX, downY;
    private float lastX, lastY;
    private float startSpan;

    public boolean handle(MotionEvent ev) {
        delta[0] = 0;
        delta[1] = 0;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                state = TAP;
                scale = startScale;
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (ev.getPointerCount() == 2) {
                    state = ZOOM;
                    startScale = scale;
                    startSpan = span(ev);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP: {
                int keep = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(keep);
                lastY = ev.getY(keep);
                state = PAN;
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() >= 2) {
                    if (state == ZOOM && startSpan > 0) scale = startScale * span(ev) / startSpan;
                    return true;
                }
                float x = ev.getX();
                float y = ev.getY();
                if (state == TAP && Math.hypot(x - downX, y - downY) < touchSlop) return true;
                state = PAN;
                delta[0] = x - lastX;
                delta[1] = y - lastY;
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                return false;
            default:
                state = 0;
                return false;
        }
    }

    private static float span(MotionEvent ev) {
        return (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
    }
}
