package com.rentatec;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoidUndulationTest {

    @Test
    public void looksUpTheHalfDegreeGrid() {
        // cells of the 0.5 degree grid: row = (90 - lat) * 2, column = east longitude * 2
        GeoidUndulation.cache.clear();
        GeoidUndulation.cache.put(180 * 720 + 719, -17); // 0N 359.5E
        GeoidUndulation.cache.put(88 * 720 + 28, 47);    // 46N 14E
        GeoidUndulation.cache.put(88 * 720 + 29, 48);    // 46N 14.5E
        GeoidUndulation.cache.put(89 * 720 + 28, 46);    // 45.5N 14E

        assertEquals(-17, GeoidUndulation.getUndulation(0f, -0.5f)); // west is 360 - lon
        assertEquals(47, GeoidUndulation.getUndulation(46f, 14f));
        assertEquals(48, GeoidUndulation.getUndulation(46f, 14.7f));
        assertEquals(47, GeoidUndulation.getUndulation(45.6f, 14.2f)); // the row to the north
        assertEquals(46, GeoidUndulation.getUndulation(45.5f, 14.2f));

        // a cell not yet known is read from the asset (the last byte of the table) and kept
        assertEquals(-30, GeoidUndulation.getUndulation(-90f, 359.9f));
        assertTrue(GeoidUndulation.cache.containsKey(360 * 720 + 719));
    }
}
