/*
 * Flies a closed triangle with FlightRun, waits for the route tracker to score it, then draws the
 * live layout on a recording canvas and checks that the score box shows the scored distance.
 */
package com.rentatec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteUpdaterTest {

    @Test
    public void triangleFlightIsScoredInTheScoreBox() throws Exception {
        FlightRun run = new FlightRun();
        run.fly(20, 0, 0, 0, 0, 0);
        // 20 m/s for 100 one-second fixes gives 2 km per leg; the tracks 0, 120 and 240 degrees
        // give an equilateral triangle with 6 km around.
        run.fly(100, 20, 0, 0, 0, 0);   // 2 km north
        run.fly(100, 20, 120, 0, 0, 0); // 2 km to the south-east
        run.fly(100, 20, 240, 0, 0, 0); // 2 km back to launch
        run.fly(80, 20, 0, 0, 0, 0);    // and on north
        c1.RouteTracker score = FlyMeApplication.flightController.tracker;
        // At most 200 rounds of 50 ms, about 10 s of real time, idling the main looper so results
        // posted back from the workers are applied.
        for (int i = 0; i < 200 && score.type != 3; i++) { // scored on worker threads as the track grows
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, score.type); // FAI triangle
        assertEquals(6f, score.distance, 0.5f);

        // Steps through the layouts until one contains the score item, so the draw below includes
        // it.
        while (run.activity.layout.findItemByName("olc_score") == null)
            run.activity.layout.advanceLayout();
        List<String> texts = new ArrayList<>();
        // A Canvas subclass that keeps every drawn string instead of painting it.
        run.activity.layout.draw(new Canvas(Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        assertTrue(texts.toString(), texts.contains(Format.formatDistanceRounded(score.distance)));
    }
}
