/*
 * Maps a latitude and longitude to one signed byte of the egm96.dat asset, on a half-degree grid
 * 720 columns wide, and returns it as an int. Values are kept in an unbounded static cache keyed
 * by grid index. The last index and its value are also held, so repeated lookups of the same cell
 * skip the map.
 */
package com.rentatec;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class GeoidUndulation {
    static HashMap cache = new HashMap();
    private static int lastIndex = -1;
    private static int lastValue = 0;

    public static int getUndulation(float lat, float lon) {

        // Compute grid coordinates
        int latRow = (int) (360.0f - (lat + 90.0f) * 2.0f);
        int lonStep = (int) ((lon < 0 ? lon + 360 : lon) * 2.0f);

        // For lat 47.3, 360 - 137.3*2 = 85.4, giving row 85. Lon 8.5 gives step 17, so the index
        // is 85*720+17 = 61217. West longitudes are shifted by 360 first.
        int index = latRow * 720 + lonStep;

        if (index == lastIndex) return lastValue;

        Object undulation = cache.get(index);
        int value;

        if (undulation == null) {
            value = readUndulation(index);
            cache.put(index, value);
        } else {
            value = (Integer) undulation;
        }

        lastIndex = index;
        lastValue = value;

        return value;
    }

    private static int readUndulation(int index) {
        try {
            InputStream inputStream = FlyMeApplication.getInstance().getAssets().open("egm96.dat");
            BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
            DataInputStream dataStream = new DataInputStream(bufferedStream);

            byte value;
            try {
                if (index > 0) {
                    dataStream.skipBytes(index);
                }

                value = dataStream.readByte();
            } finally {
                bufferedStream.close();
            }

            return value;
        } catch (Exception ignored) {
            return 0;
        }
    }

}
