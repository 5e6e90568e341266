/*
 * Keeps timestamped samples in a ring buffer and returns the average of those inside the time
 * window, with the newest sample counted twice. add clears the emptiness flag and reset sets it
 * again; configure reallocates the buffers and then resets.
 */
package filters;

public class SampleWindow {

    private int capacity;

    public int windowMs = 2000;

    private float[] samples;
    private long[] times;

    private int head = 0;
    private int tail = 0;
    private float sum = 0;
    private int count = 0;

    public float average;
    public boolean isEmpty() {
        return empty;
    }

    public void reset() {
        head = 0;
        tail = 0;
        sum = 0;
        count = 0;
        empty = true;
    }

    private boolean empty;

    public SampleWindow (int timeWindowMs) {
        configure(timeWindowMs);
    }

    public float add(float v, long now) {

        samples[tail] = v;
        times[tail] = now;
        sum += v;
        count++;

        empty=false;

        long cutoff = now - windowMs;
        // Evicts samples older than now minus windowMs; with a positive window the sample just
        // written passes, which ends the loop.
        while (times[head] < cutoff) {
            sum -= samples[head];
            count--;
            head++;
            if (head == capacity) head = 0;
        }

        tail++;
        if (tail == capacity) tail = 0;
        // Tail meeting head means every slot is used, so the oldest sample is dropped.
        if (tail == head) {
            sum -= samples[head];
            count--;
            head++;
            if (head == capacity) head = 0;
        }

        // Average with the newest sample counted once more
        average = (sum + v) / (count + 1);
        return average;
    }

    public void configure(int timeWindowMs) {
        this.windowMs = timeWindowMs;

        // One slot per 10 ms of window with a floor of 100, so a 2000 ms window gives 200 slots.
        capacity = windowMs / 10;
        if (capacity < 100) capacity = 100;

        samples = new float[capacity];
        times = new long[capacity];

        reset();
    }


}
