/*
 * Smooths a time series and estimates its rate of change per second. Inputs within jitterThreshold
 * of the current value are snapped to it, stored with their time in a ring buffer, and samples
 * older than the window are evicted. value is the mean of what remains, and a parallel smoothed
 * array records it so rate can compare against the oldest retained smoothed value. With at most
 * one retained sample, rate falls back to the previous call's value and time. configure sizes the
 * buffers and resets.
 */
package filters;

public class SmoothingFilter {

    public float value = 0;
    public float rate = 0;

    private float[] values;
    private float[] smoothed;
    private long[] times;
    private int head = 0;
    private int tail = 0;
    private float sum = 0;
    private int count = 0;
    private int capacity = 0;
    public int windowMs = 2000;
    private float jitterThreshold = 0.7f;
    public boolean flagged = false;

    private long lastTime = 0;
    private float lastValue = 0;

    public SmoothingFilter(int windowMs, float jitterThreshold) {
        configure(windowMs, jitterThreshold);
    }

    public float update(float input, long timeMs) {

        float sample = input;
        // Example: with value 10 and threshold 0.7, an input of 10.5 is treated as 10.
        if (Math.abs(sample - value) < jitterThreshold) {
            sample = value;
        }

        values[tail] = sample;
        times[tail] = timeMs;
        sum += sample;
        count++;
        long cutoff = timeMs - windowMs;
        boolean removing = true;
        long oldestTime = 0;
        while (removing) {
            oldestTime = times[head];
            if (oldestTime < cutoff) {
                sum -= values[head];
                count--;
                head++;
                if (head == capacity) head = 0;
            } else {
                removing = false;
            }
        }

        if (count > 0) {
            value = sum / count;
        } else {
            value = sample;
        }

        // Stored beside the raw sample so a later call can read the smoothed value at head.
        smoothed[tail] = value;

        if (count > 1) {
            // oldestTime is the time at head after eviction. Example: value rising from 10 to 12
            // over 500 ms gives a rate of 4 per second.
            long span = timeMs - oldestTime;
            if (span > 0) {
                rate = (value - smoothed[head]) * 1000f / span;
            } else {
                rate = 0f;
            }
        } else {
            // Fallback: compute rate from previous sample
            long dt = timeMs - lastTime;
            // Gaps of 100 ms or less give zero instead of a rate from a tiny interval.
            if (dt > 100) {
                rate = (value - lastValue) * 1000f / dt;
            } else {
                rate = 0f;
            }
        }

        tail++;
        if (tail == capacity) tail = 0;
        if (tail == head) {
            sum -= values[head];
            count--;
            head++;
            if (head == capacity) head = 0;
        }

        // Kept only for the single-sample fallback on the next call.
        lastTime = timeMs;
        lastValue = value;

        return value;
    }

    public void configure(int windowMs, float jitterThreshold) {
        this.windowMs = windowMs;
        capacity = windowMs / 10;
        if (capacity < 100) capacity = 100;
        this.jitterThreshold = jitterThreshold;

        values = new float[capacity];
        times = new long[capacity];
        smoothed = new float[capacity];

        reset();
    }

    public void reset() {
        head = 0;
        tail = 0;
        sum = 0;
        count = 0;
        value = 0;
        rate = 0;
        lastTime = 0;
        lastValue = 0;
    }
}
