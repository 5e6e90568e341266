package com.rentatec;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import activities.MainActivity;
import app.feature.Task;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Starts the app the way the launcher does and offers small helpers for the job tests. */
public class AppTestSupport {

    /** Launches MainActivity (whose first start runs initApp) and clears what tests rely on. */
    public static MainActivity startApp() {
        Task.current = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlyMeApplication.getInstance().stopReplay();
        Task.load(null);
        for (File f : new File(FlyMeApplication.getInstance().getIgcDirectory()).listFiles()) f.delete();
        return main;
    }

    /** Writes an IGC file of fixes {lat, lon, alt} two seconds apart into the igc directory. */
    public static File writeIgc(String name, float[][] fixes) throws IOException {
        StringBuilder sb = new StringBuilder("AXXXTEST\nHFDTE150625\n");
        for (int i = 0; i < fixes.length; i++) {
            int s = 11 * 3600 + 2 * i;
            sb.append(String.format(Locale.US, "B%02d%02d%02d%s%sA%05d%05d\n", s / 3600, s / 60 % 60, s % 60,
                    coord(fixes[i][0], 2, 'N'), coord(fixes[i][1], 3, 'E'), (int) fixes[i][2], (int) fixes[i][2]));
        }
        File f = new File(FlyMeApplication.getInstance().getIgcDirectory(), name);
        Files.write(f.toPath(), sb.toString().getBytes("ISO-8859-1"));
        return f;
    }

    private static String coord(float v, int digits, char hemisphere) {
        int deg = (int) v;
        int milliMinutes = Math.round((v - deg) * 60000);
        return String.format(Locale.US, "%0" + digits + "d%05d%c", deg, milliMinutes, hemisphere);
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
