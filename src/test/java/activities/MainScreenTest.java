/*
 * Drives the main flight screen: paging layouts with back, tapping and long-pressing a box, the
 * menu, recording and quitting, and the path from a location fix and a pressure sample to the
 * numbers drawn in the boxes. touch presses the centre of a box, holds it on both the wall clock
 * and the main looper, then releases. Drawing is checked by handing the panel a Canvas that only
 * records the strings it is asked to draw.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;
import com.rentatec.Settings2;
import com.rentatec.flyme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.gauge.InfoField;
import app.gauge.LayoutParser;
import views.LivePanel;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Sends a down event and then an up event, holdMs apart, at the centre of the box. Both the
     * sleep and the looper advance are needed: the hold is timed by the wall clock, while delayed
     * callbacks run only when the looper is idled.
     */
    private static void touch(LivePanel panel, InfoField box, long holdMs) throws InterruptedException {
        float x = box.left + box.width / 2f, y = box.top + box.height / 2f;
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(holdMs); // the panel times the hold by the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesTapsAndEditsTheBoxes() throws Exception {
        MainActivity main = AppTestSupport.startApp();
        LivePanel panel = main.layout;
        // One back press moves to page 1, and three more bring the panel back to page 0.
        main.onBackPressed();
        assertEquals(1, panel.getLayoutIndex());
        main.onBackPressed();
        main.onBackPressed();
        main.onBackPressed();
        assertEquals(0, panel.getLayoutIndex());

        InfoField altitude = panel.findItemByName("altitude");
        // Lets ten seconds of start-up callbacks run first, so they cannot cut into the timed
        // presses below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // start-up work done first
        // A 50 ms tap switches the box to its next field, from altitude to agl.
        touch(panel, altitude, 50);
        assertEquals("agl", altitude.current().getName());

        // An 800 ms hold opens the box's edit dialog, which is picked out as the shown AlertDialog
        // that has a list view.
        touch(panel, altitude, 800);
        AlertDialog edit = null;
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs())
            if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) edit = (AlertDialog) d;
        ListView list = edit.getListView();
        list.setItemChecked(2, true); // the box's two fields come first: add the next one (vario) and the last (time)
        list.setItemChecked(list.getCount() - 1, true);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is drained twice, so work posted during the first pass also runs before the
        // file is read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved layout for page 0 must list the box's keys in order, altitude agl vario time,
        // and the panel must now have a time field.
        String file = new LayoutParser(false).findLayoutFile(0, null);
        String text = new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
        assertTrue(text, text.contains("key=\"altitude agl vario time\""));
        assertNotNull(panel.findItemByName("time"));
    }

    @Test
    public void menuOpensTracksAndSettingsRecordsAndQuits() {
        // Location and background location are granted so that start-up launches the foreground
        // service captured below.
        AppTestSupport.grantLocation();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity main = AppTestSupport.startApp();
        // the app started its foreground service (quit stops it, which ends the process)
        android.app.ActivityManager.RunningServiceInfo service = new android.app.ActivityManager.RunningServiceInfo();
        // The started service is registered as running with the activity manager shadow, so the
        // quit path can find it and stop it.
        service.service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent();
        shadowOf((android.app.ActivityManager) main.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setServices(java.util.Collections.singletonList(service));
        long t = System.currentTimeMillis();
        InfoField ta = main.layout.findItemByName("thermal_assistant");
        long d = SystemClock.uptimeMillis(); // the touch hides the menu, a long press on the assistant opens it
        main.layout.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_DOWN, ta.left + 5, ta.top + 5, 0));
        main.layout.dispatchTouchEvent(MotionEvent.obtain(d, d + 1000, MotionEvent.ACTION_UP, ta.left + 5, ta.top + 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, main.menu.getVisibility());
        main.findViewById(R.id.mmtracks).performClick();
        assertEquals(TracksActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.mmsettings).performClick();
        assertEquals(OptionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Settings2.recordingLevel = 10; // manual start
        // The buttons are refreshed after the level changes, so the start button is offered.
        main.menu.updateButtons();
        main.findViewById(R.id.mmstart).performClick();
        // The fix carries the time read before the menu steps. Once it arrives, recording is
        // expected to be running.
        AppTestSupport.fix(46.0, 14.0, 1200, t);
        assertTrue(FlyMeApplication.isRecording());
        main.findViewById(R.id.mmquit).performClick(); // asks first while recording
        // Declining the quit question leaves the activity and the recording running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        main.menu.updateButtons();
        // Stop also asks first; the positive button confirms it and recording ends.
        main.findViewById(R.id.mmstop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FlyMeApplication.isRecording());

        // With recording off, quit asks nothing: the activity finishes, and the service stopped is
        // the one registered above.
        main.findViewById(R.id.mmquit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertEquals(service.service, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
    }

    @Test
    public void aFixAndAPressureSampleReachTheBoxes() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sm).addSensor(baro);
        AppTestSupport.grantLocation();
        MainActivity main = AppTestSupport.startApp();
        LivePanel panel = main.layout;
        long t = System.currentTimeMillis();
        for (int i = 0; i < 16; i++) { // 15 m east a second (54 km/h), climbing 2 m/s; steady, so the app takes it
            AppTestSupport.fix(46.0, 14.0 + 0.000194 * i, 1200 + 2 * i, t + 1000 * i);
            // Pressure falls 0.22 hPa a sample from 900 hPa, about what a 2 m/s climb gives near
            // that pressure. The event timestamps are only 1 ns apart.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(baro)
                    .setValues(new float[] {900f - 0.22f * i}).setTimestamp(i + 1).build());
        }
        // At the last fix, i = 15, the altitude is 1230 m and the speed 15 m/s, which is 54 km/h.
        // Minus the 47 m geoid height, that gives the 1183 checked below.
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<String> texts = new java.util.ArrayList<>();
        // Drawing to a Canvas that only collects drawText strings yields the shown values without
        // rendering anything.
        panel.draw(new android.graphics.Canvas() {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                texts.add(text);
            }
        });
        // GPS gives 1230 m above the ellipsoid; the geoid lies 47 m above it at 46 N 14 E
        assertTrue(texts.toString(), texts.contains("1183") && texts.contains("54"));
        // The vario value is the string drawn right after its label, and only its sign is checked.
        assertTrue(texts.toString(), Float.parseFloat(texts.get(texts.indexOf("Vario m/s") + 1)) > 0f); // the app times the samples by the wall clock
    }
}
