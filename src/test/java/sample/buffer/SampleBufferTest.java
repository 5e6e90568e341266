/*
 * Checks that SampleBuffer merges a reading close to the latest sample into that sample, and
 * stores a distant reading as a new sample at index 0, pushing the older one to index 1.
 */
package sample.buffer;

import static org.junit.Assert.*;

import org.junit.Test;

public class SampleBufferTest {

    @Test
    public void closeReadingsRefreshOneSampleOthersTakeNewSlots() {
        SampleBuffer b = new SampleBuffer(3, 7);
        b.update(10, 100, 200, 300, 400, 500);
        b.update(20, 110, 210, 310, 410, 510);
        assertEquals(20, b.getLatest().key);
        assertEquals(110, b.getLatest().values[0]);
        assertEquals(0, b.samples[1].key);

        b.update(30, 1000, 2000, 3000, 4000, 5000);
        assertEquals(30, b.samples[0].key);
        assertEquals(20, b.samples[1].key);
        assertEquals(7, b.getLatest().source);
    }
}
