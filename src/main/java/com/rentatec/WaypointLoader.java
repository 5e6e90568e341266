/*
 * Appends waypoints from every file name listed in Settings to the given list, reading each one
 * with WaypointReader from the external `waypoints` subdirectory. Nothing is added when storage is
 * not ready. Missing files are skipped, and a file that fails to read is logged while the
 * remaining files still load.
 */
package com.rentatec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import l1.WaypointReader;

public class WaypointLoader {
    public static void addWaypoints(ArrayList results) {
        if (!FlyMeApplication.getStorage().isStorageReady()) return;
        Set<String> files = Settings.getWaypointFiles();
        for (String fileName : files) {
            String docPath = FlyMeApplication.getStorage().getExternalSubdir("waypoints");
            String filePath = docPath + "/" + fileName;
            if (new File(filePath).exists()) {
                WaypointReader reader = new WaypointReader();
                try {
                    List list = reader.read(filePath);
                    // Results from each file are appended in the order the set yields file names.
                    results.addAll(list);
                } catch (Exception e) {
                    FlyMeApplication.logException(e);
                }
            }
        }
    }

}
