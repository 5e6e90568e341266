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

    private static void touch(LivePanel panel, InfoField box, long holdMs) {
        float x = box.left + box.width / 2f, y = box.top + box.height / 2f;
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesTapsAndEditsTheBoxes() throws Exception {
        MainActivity main = AppTestSupport.startApp();
        LivePanel panel = main.layout;
        panel.advanceLayout();
        assertEquals(1, panel.getLayoutIndex());
        panel.advanceLayout();
        panel.advanceLayout();
        panel.advanceLayout();
        assertEquals(0, panel.getLayoutIndex());

        InfoField altitude = panel.findItemByName("altitude");
        touch(panel, altitude, 50);
        assertEquals("agl", altitude.current().getName());

        touch(panel, altitude, 800);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DIALOG " + shadowOf(edit).getTitle() + " " + shadowOf(edit).getMessage()+ " " + altitude.current().getName());
        ListView list = edit.getListView();
        for (int i = 0; i < list.getCount(); i++)
            list.setItemChecked(i, i == 2 || i == list.getCount() - 1); // one other field, and "time"
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String file = new LayoutParser(false).findLayoutFile(0, null);
        String text = new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
        assertTrue(text, text.contains("key=\"speed time\"") || text.contains("key=\"vario time\""));
        assertNotNull(panel.findItemByName("time"));
    }

    @Test
    public void menuOpensTracksAndSettingsRecordsAndQuits() {
        AppTestSupport.grantLocation();
        MainActivity main = AppTestSupport.startApp();
        long t = System.currentTimeMillis();
        main.menu.toggleAnimated();
        main.findViewById(R.id.mmtracks).performClick();
        assertEquals(TracksActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.mmsettings).performClick();
        assertEquals(OptionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Settings2.variant = 10; // manual start
        main.menu.updateButtons();
        main.findViewById(R.id.mmstart).performClick();
        AppTestSupport.fix(46.0, 14.0, 1200, t);
        assertTrue(FlyMeApplication.isRecording());
        main.menu.updateButtons();
        main.findViewById(R.id.mmstop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(FlyMeApplication.isRecording());

        main.findViewById(R.id.mmstart).performClick();
        AppTestSupport.fix(46.0, 14.0, 1200, t + 60000);
        assertTrue(FlyMeApplication.isRecording());
        main.findViewById(R.id.mmquit).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(main.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(main.isFinishing());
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
        AppTestSupport.fix(46.0, 14.0, 1200, t);
        AppTestSupport.fix(46.001, 14.0, 1200, t + 5000);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(baro)
                .setValues(new float[] {900f}).setTimestamp(1).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(baro)
                .setValues(new float[] {899f}).setTimestamp(2).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1200", FlyMeApplication.currentFix.altitude + "");
        assertEquals(1007, Math.round(FlyMeApplication.locationFix.altitude));
        java.util.List<String> texts = new java.util.ArrayList<>();
        panel.draw(new android.graphics.Canvas() {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                texts.add(text);
            }
        });
        System.out.println("TEXTS " + texts);
        assertTrue(texts.toString(), texts.contains("1200"));
    }
}
