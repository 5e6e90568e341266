package app.feature;

import com.rentatec.FlyMeApplication;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import l1.WaypointReader;
import types.PoiPoint;

/**
 * Reads a task file of the tasks folder: a SeeYou .cup file whose waypoint lines give the points
 * and whose "-----Related Tasks-----" section gives the task (as activities.TaskActivity writes it):
 * <pre>
 * "name","code",country,DDMM.mmmN,DDDMM.mmmE,elev m,style,...
 * -----Related Tasks-----
 * "task name","takeoff","point 1",...,"point N"
 * Options,NoStart=HH:MM:SS,TaskTime=HH:MM:SS,InOrder=0|1
 * ObsZone=i,Style=s,R1=radius m[,Line=1]
 * </pre>
 * ObsZone i belongs to point i (after the takeoff). Style=2 marks the start, Style=3 the goal;
 * Line=1 on the last point makes the goal a line. NoStart is the start gate (the task is then
 * time gated) and TaskTime the length of the task from that gate.
 */
public class TaskParser {

    /**
     * Read the task file of that name (as listed in the tasks folder, e.g. "task-3.cup").
     *
     * @return the task, named after the file, or null if the file is missing, unreadable or has
     * no points.
     */
    public static Task parse(String fileName) {
        String path = FlyMeApplication.getStorage().getExternalSubdir("tasks") + "/" + fileName;
        HashMap<String, PoiPoint> waypoints = new HashMap<String, PoiPoint>();
        List<String> route = null;
        HashMap<Integer, HashMap<String, String>> zones = new HashMap<Integer, HashMap<String, String>>();
        HashMap<String, String> options = new HashMap<String, String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try {
                boolean inTasks = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("\uFEFF")) line = line.substring(1);
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    if (line.startsWith("-----Related Tasks-----")) {
                        inTasks = true;
                        continue;
                    }
                    List<String> f = WaypointReader.fields(line);
                    if (!inTasks) {
                        PoiPoint p = WaypointReader.point(f);
                        if (p != null) waypoints.put(p.name, p);
                    } else if (line.startsWith("Options")) {
                        options = keyValues(f);
                    } else if (line.startsWith("ObsZone=")) {
                        HashMap<String, String> zone = keyValues(f);
                        zones.put(Integer.parseInt(zone.get("ObsZone")), zone);
                    } else if (route == null && !line.contains("=")) {
                        route = f;
                    } else if (route != null && !line.contains("=")) {
                        break; // only the first task of the file
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return null;
        }
        if (route == null || route.size() < 3) return null;

        Task task = new Task();
        task.name = fileName;
        // route: task name, takeoff, points (a landing may follow when there are ObsZone lines)
        int count = route.size() - 2;
        if (!zones.isEmpty()) {
            int zoneCount = 0;
            for (Integer i : zones.keySet()) zoneCount = Math.max(zoneCount, i + 1);
            count = Math.min(count, zoneCount);
        }
        task.lineGoal = false;
        for (int i = 0; i < count; i++) {
            PoiPoint wp = waypoints.get(route.get(i + 2));
            if (wp == null) return null;
            RoutePoint p = RoutePoint.at(wp);
            HashMap<String, String> zone = zones.get(i);
            if (zone != null) {
                if (zone.get("R1") != null) p.radius = length(zone.get("R1"), 1000);
                p.isStart = "2".equals(zone.get("Style"));
                p.isGoal = "3".equals(zone.get("Style"));
                if (i == count - 1) task.lineGoal = "1".equals(zone.get("Line"));
            }
            task.points.add(p);
        }
        if (task.points.isEmpty()) return null;

        String noStart = options.get("NoStart");
        if (noStart != null) {
            int[] t = clock(noStart);
            task.startTime.hour = t[0];
            task.startTime.minute = t[1];
            task.timeGated = true;
        }
        String taskTime = options.get("TaskTime");
        if (taskTime != null) {
            int[] t = clock(taskTime);
            int end = task.startTime.hour * 60 + task.startTime.minute + t[0] * 60 + t[1];
            task.endTime.hour = (end / 60) % 24;
            task.endTime.minute = end % 60;
        }
        task.inOrder = "1".equals(options.get("InOrder"));
        return task;
    }

    private static HashMap<String, String> keyValues(List<String> fields) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String f : fields) {
            int eq = f.indexOf('=');
            if (eq > 0) map.put(f.substring(0, eq).trim(), f.substring(eq + 1).trim());
        }
        return map;
    }

    /** A length with unit ("1050.0m", "400m", "3.5km", "800ft") divided by unitMetres (1 = metres, 1000 = km). */
    private static float length(String s, float unitMetres) {
        String t = s.trim().toLowerCase();
        if (t.isEmpty()) return 0;
        float factor = 1;
        if (t.endsWith("km")) {
            factor = 1000;
            t = t.substring(0, t.length() - 2);
        } else if (t.endsWith("ft")) {
            factor = 0.3048f;
            t = t.substring(0, t.length() - 2);
        } else if (t.endsWith("m")) {
            t = t.substring(0, t.length() - 1);
        }
        return Float.parseFloat(t.trim()) * factor / unitMetres;
    }

    /** "HH:MM[:SS]" to {hour, minute}. */
    private static int[] clock(String s) {
        String[] parts = s.split(":");
        return new int[]{Integer.parseInt(parts[0].trim()), parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0};
    }
}
