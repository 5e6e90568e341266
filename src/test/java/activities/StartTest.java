/*
 * Starts the app through the launch intent the package manager resolves for it, and checks that
 * the intent lands on MainActivity. It then lays the window out at 1080 by 1920 and draws it into
 * a bitmap. Finally it checks that the app reports its activity ready and that the live panel
 * holds an altitude box.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.rentatec.FlyMeApplication;
import com.rentatec.flyme.AppFlyMe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import views.LivePanel;

/**
 * Starts the app as the launcher does and saves its screen as target/screen.png; the README's start
 * command: mvn -q -B test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherStartsTheAppAndShowsTheBoxes() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppFlyMe);
        // The launch intent comes from the manifest's launcher entry, so the test follows whatever
        // activity the manifest names instead of a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        assertEquals(MainActivity.class, activity.getClass());
        // Runs the work the activity posted to the main looper during setup, so the screen and the
        // ready flag are complete before drawing and checking.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // Exact measure specs and a matching layout give the view tree the bitmap's 1080 by 1920
        // size, so the drawing fills the bitmap.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // user.dir is the directory the test runs from, so the file goes into target under it.
        File out = new File(System.getProperty("user.dir") + "/target", "screen.png");
        // Creates target if it does not exist yet, so opening the stream cannot fail for want of
        // the folder.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, os);
        }

        // The cast holds because the class was already checked to be MainActivity.
        LivePanel panel = ((MainActivity) activity).layout;
        assertTrue(FlyMeApplication.isActivityReady());
        assertTrue(panel.findItemByName("altitude") != null);
    }
}
