/*
 * Feeds the phone's barometer through FlightRun and checks the vario in two ways: the value shown
 * in the live panel, and the tones the sound thread plays. The tones are read from the shadow of
 * its static SoundPool. A steady climb must give a lift tone and no sink tone; a steady descent
 * must give the sink tone only.
 */
package com.rentatec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.SoundPool;

import com.rentatec.flyme.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class VarioSoundThreadTest {

    @After
    public void stop() {
        // Stops the sound thread after each test so that its tones do not carry into the next one.
        VarioSoundThread.stopSounds();
    }

    /** The texts the live panel draws. */
    private static List<String> panelTexts(FlightRun run) {
        List<String> texts = new ArrayList<>();
        Canvas c = new Canvas(Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        run.activity.layout.draw(c);
        return texts;
    }

    /** Waits (real time: the sound thread sleeps) until the resource was played. */
    private static boolean played(ShadowSoundPool pool, int resId) throws InterruptedException {
        // Polls for up to 60 × 50 ms, about 3 s of real time.
        for (int i = 0; i < 60 && !pool.wasResourcePlayed(resId); i++)
            Thread.sleep(50);
        return pool.wasResourcePlayed(resId);
    }

    @Test
    public void barometerGivesVarioBoxAndTones() throws Exception {
        // Turned off because the simulated phone never moves, so quiet on the ground would hold
        // back the tones.
        Settings.getPrefs().edit().putBoolean("vario_quiet_on_ground", false).commit();
        FlightRun run = new FlightRun();
        // soundPool is a private static field, read by reflection to reach its shadow.
        Field f = VarioSoundThread.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) f.get(null));

        float hPa = 900;
        // Near 900 hPa, 0.07 hPa is about 0.64 m of height, and 0.64 m every 0.2 s is about 3.2
        // m/s of climb.
        for (int i = 0; i < 30; i++, hPa -= 0.07f) // about +3 m/s
            run.pressure(hPa, 0.2);
        float vario = FlyMeApplication.varioFilter.getVario();
        assertEquals(3.2f, vario, 1f);
        assertTrue(panelTexts(run).contains(Format.formatVario(vario)));
        // Clears the record so that only tones played after the climb count.
        pool.clearPlayed();
        assertTrue(played(pool, R.raw.b100) || played(pool, R.raw.b200));
        assertFalse(pool.wasResourcePlayed(R.raw.sink));

        // 0.1 hPa is about 0.9 m at this pressure, so every 0.2 s this is a sink of about 4.5 m/s.
        for (int i = 0; i < 30; i++, hPa += 0.1f) // about -4 m/s
            run.pressure(hPa, 0.2);
        assertTrue(FlyMeApplication.varioFilter.getVario() < -3);
        pool.clearPlayed();
        assertTrue(played(pool, R.raw.sink));
        assertFalse(pool.wasResourcePlayed(R.raw.b100) || pool.wasResourcePlayed(R.raw.b200));
    }
}
