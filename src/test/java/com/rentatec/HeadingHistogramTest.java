/*
 * Checks that HeadingHistogram averages the samples of each sector, reports nothing until a sector
 * has three samples, and blends a heading between two sectors.
 */
package com.rentatec;

import static org.junit.Assert.*;

import org.junit.Test;

public class HeadingHistogramTest {

    @Test
    public void averagesPerSectorAndBlendsWithTheNeighbour() {
        HeadingHistogram h = new HeadingHistogram(10);
        h.addSample(2, 8);
        h.addSample(2, 10);
        assertEquals(0f, h.getSmoothedValue(90), 0);   // too few samples yet
        h.addSample(2, 12);
        // Samples 8, 10 and 12 average to 10; heading 90 reads the sector filled above.
        assertEquals(10f, h.getSmoothedValue(90), 1e-4);
        assertEquals(0f, h.getSmoothedValue(0), 0);

        for (int i = 0; i < 3; i++) h.addSample(3, 20);
        float between = h.getSmoothedValue(101);
        assertTrue(between > 10 && between < 15);
        // Min, max and average are taken over the two sector means, 10 and 20.
        assertEquals(10f, h.minValue, 1e-4);
        assertEquals(20f, h.maxValue, 1e-4);
        assertEquals(15f, h.avgValue, 1e-4);
    }
}
