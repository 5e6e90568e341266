/*
 * Checks that HandlerExecutor runs a submitted task on the looper it was built with, by recording
 * Looper.myLooper from inside the task; the plain Application config avoids starting the app.
 */
package app.concurrent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HandlerExecutorTest {

    @Test
    public void runsTheTaskOnItsLooper() {
        HandlerThread thread = new HandlerThread("worker");
        thread.start();
        // A one-element array lets the lambda store its result, since a captured local must stay
        // effectively final.
        Looper[] ranOn = new Looper[1];
        new HandlerExecutor(thread.getLooper()).execute(() -> ranOn[0] = Looper.myLooper());
        // Under Robolectric the queued task runs only when the looper is idled, so this runs it
        // before the check.
        shadowOf(thread.getLooper()).idle();
        assertSame(thread.getLooper(), ranOn[0]);
        thread.quit();
    }
}
