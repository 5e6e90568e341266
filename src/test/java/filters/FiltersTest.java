/*
 * Feeds hand-made series with millisecond timestamps to five filter classes and checks what each
 * returns. TimedAverage and SampleWindow must drop samples older than their window, and
 * SmoothingFilter must follow a steady climb rate yet report no rate on jitter. KalmanFilter must
 * hold a constant input and narrow the swing of an alternating one, and CorrectionFilter must
 * squelch small vario values while the altitude barely changes.
 */
package filters;

import static org.junit.Assert.*;

import org.junit.Test;

public class FiltersTest {

    @Test
    public void averagesForgetSamplesOlderThanTheWindow() {
        TimedAverage ta = new TimedAverage(1000);
        SampleWindow sw = new SampleWindow(1000);
        assertEquals(1f, ta.add(1, 0), 1e-6);
        assertEquals(1f, sw.add(1, 0), 1e-6);
        assertEquals(1f, ta.add(1, 500), 1e-6);
        assertEquals(1f, sw.add(1, 500), 1e-6);
        // At 2000 both earlier samples are more than 1000 ms old, so only the 3 remains.
        assertEquals(3f, ta.add(3, 2000), 1e-6);
        assertEquals(3f, sw.add(3, 2000), 1e-6);
        // At 2500 the window still holds the 3 from 2000 and now the 5, so the result must lie
        // strictly between them.
        float mixed = ta.add(5, 2500);
        assertTrue(mixed > 3 && mixed < 5);
    }

    @Test
    public void smoothingFilterFollowsAClimbAndIgnoresJitter() {
        SmoothingFilter climb = new SmoothingFilter(1000, 0.1f);
        for (int t = 0; t <= 5000; t += 100) climb.update(t / 1000f, t);
        assertEquals(1f, climb.rate, 0.05);
        assertTrue(climb.value > 4 && climb.value <= 5);

        SmoothingFilter level = new SmoothingFilter(1000, 0.1f);
        for (int t = 0; t <= 5000; t += 100) level.update(t % 200 == 0 ? 3.02f : 2.98f, t);
        assertEquals(3f, level.value, 0.03);
        assertEquals(0f, level.rate, 1e-6);
    }

    @Test
    public void kalmanFilterSettlesOnTheSignalAndDampsNoise() {
        KalmanFilter r = new KalmanFilter(1.0f, 5.0f);
        long t = 0;
        for (int i = 0; i < 100; i++) assertEquals(2f, r.update(2f, t += 100), 0.01);
        float lo = 99, hi = -99;
        for (int i = 0; i < 200; i++) {
            float e = r.update(i % 2 == 0 ? 4.5f : 3.5f, t += 100);
            if (i >= 100) { lo = Math.min(lo, e); hi = Math.max(hi, e); }
        }
        assertEquals(4f, (lo + hi) / 2, 0.1);
        assertTrue(hi - lo < 0.3f);
    }

    @Test
    public void correctionFilterSquelchesNearZeroVarioWhileAltitudeHolds() {
        CorrectionFilter c = new CorrectionFilter(false);
        assertEquals(0.0001f, c.filter(0.05f, 100f), 1e-7);
        assertEquals(0.0001f, c.filter(0.5f, 100.1f), 1e-7);
        assertEquals(0.5f, c.filter(0.5f, 101f), 1e-7);
        assertEquals(-2f, c.filter(-2f, 99f), 1e-7);
    }
}
