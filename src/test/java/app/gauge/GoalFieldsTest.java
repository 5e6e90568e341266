/*
 * Drives the goal flow end to end: a three-point waypoint file is written and ticked on the
 * waypoints screen, the goal screen lists and filters those points, and a tap picks one. The
 * distance, glide and goal boxes must then show the picked goal, and so must the navigator after
 * the app starts again. FlightRun supplies the main activity and the fixes, while
 * FlyMeApplication's trackList and navigator carry the data between screens. TextCanvas and
 * goalBoxTexts let boxes be checked by the strings they draw rather than by their pixels.
 */
package app.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.rentatec.FlightRun;
import com.rentatec.FlyMeApplication;
import com.rentatec.flyme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import activities.GoalActivity;
import activities.MainActivity;
import activities.WaypointsActivity;
import app.list.PoiListAdapter;

@RunWith(RobolectricTestRunner.class)
public class GoalFieldsTest {

    /** Keeps the texts a box draws. */
    static class TextCanvas extends Canvas {
        /**
         * Strings in the order they are drawn; duplicates are kept, so a text drawn twice appears
         * twice.
         */
        final List<String> texts = new ArrayList<>();

        TextCanvas() {
            // A 400 by 200 bitmap backs the canvas so that drawing calls which are not overridden
            // still have pixels to write to.
            super(android.graphics.Bitmap.createBitmap(400, 200, android.graphics.Bitmap.Config.ARGB_8888));
        }

        /**
         * Only this overload is captured, and its position and paint are dropped; text drawn
         * through other drawText overloads is not recorded.
         */
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    /**
     * Reads point names in list order through PoiListAdapter.getPoint instead of the row views, so
     * no row needs to be laid out.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        PoiListAdapter adapter = (PoiListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(adapter.getPoint(i).name);
        return names;
    }

    @Test
    public void cupFileFillsGoalListNearestFirstAndPickedGoalReachesBoxesAndSurvivesRestart() throws Exception {
        FlightRun run = new FlightRun();
        MainActivity main = run.activity;
        // The file goes into the waypoints subfolder of external storage, where the waypoints
        // screen lists it by file name.
        File cup = new File(FlyMeApplication.getStorage().getExternalSubdir("waypoints"), "three.cup");
        try (FileWriter w = new FileWriter(cup)) {
            // Coordinates are given in degrees then minutes. All three points lie on 14°00'E and
            // differ only in latitude (46°01', 46°06', 46°15'), which is why nearest-first gives
            // Near, Middle, Far; Middle's 200 m is the height the boxes measure against.
            w.write("name,code,country,lat,lon,elev,style\n"
                    + "\"Far\",F,SI,4615.000N,01400.000E,500.0m,1\n"
                    + "\"Near\",N,SI,4601.000N,01400.000E,800.0m,1\n"
                    + "\"Middle\",M,SI,4606.000N,01400.000E,200.0m,1\n");
        }
        run.alt = 1500;
        run.fix(0, 0, 0);

        ActivityController<WaypointsActivity> wc = Robolectric.buildActivity(WaypointsActivity.class).setup();
        LinearLayout files = wc.get().findViewById(R.id.waypoints_container);
        // Each child is a checkbox labelled with a file name; ticking only three.cup keeps the
        // other files out, so the list holds exactly three points.
        for (int i = 0; i < files.getChildCount(); i++) {
            CheckBox cb = (CheckBox) files.getChildAt(i);
            cb.setChecked(cb.getText().toString().equals("three.cup"));
        }
        // The check right after this expects trackList to be filled once the screen has gone
        // through pause, stop and destroy.
        wc.pause().stop().destroy();
        assertEquals(3, FlyMeApplication.trackList.size());

        GoalActivity goal = Robolectric.buildActivity(GoalActivity.class).setup().get();
        ListView list = goal.findViewById(R.id.list);
        assertEquals(List.of("Near", "Middle", "Far"), names(list));
        ((EditText) goal.findViewById(R.id.search)).setText("Mid");
        // The search filter applies through the looper, so it is idled before the list is read
        // again.
        FlightRun.idle(1);
        assertEquals(List.of("Middle"), names(list));

        // Position 0 of the filtered list is Middle; the click must make it the navigator's goal
        // and finish the goal screen.
        list.performItemClick(null, 0, 0);
        assertTrue(goal.isFinishing());
        assertEquals("Middle", FlyMeApplication.navigator.name);
        // The valid flag is checked against a fresh fix taken after the goal change.
        run.fix(0, 0, 0);
        assertTrue(FlyMeApplication.navigator.valid);

        TextCanvas distance = new TextCanvas();
        new GoalDistanceField(main.layout, "goal_distance").draw(distance);
        // The expected distance uses the same formatter as the box, so the check does not depend
        // on the exact kilometre figure.
        String km = com.rentatec.Format.formatDistance(FlyMeApplication.navigator.distanceKm);
        assertTrue(distance.texts.toString(), distance.texts.toString().contains(km + " km / 1253 m")); // 1500 m GPS less the 47 m geoid, over 200 m
        TextCanvas glide = new TextCanvas();
        new GlideToGoalField(main.layout, "glide_to_goal").drawValue(glide, null);
        assertTrue(glide.texts.toString(), glide.texts.toString().contains("1:"));
        List<String> box = goalBoxTexts(main.layout);
        assertTrue(box.toString(), box.contains("Middle 200m"));

        FlyMeApplication.getInstance().initApp(main); // what a new start of the app does
        assertTrue(FlyMeApplication.navigator.active);
        assertEquals("Middle", FlyMeApplication.navigator.name);
    }

    /** The texts that a Goal box of the panel draws. */
    static List<String> goalBoxTexts(views.LivePanel panel) {
        TextCanvas box = new TextCanvas();
        GoalField goalBox = new GoalField(panel, "goal", "Goal");
        goalBox.width = 300;
        goalBox.height = 200;
        // The box is given a 300 by 200 size before layout() and is drawn only after layout(),
        // with a null second argument, as the glide check does.
        goalBox.layout();
        goalBox.drawValue(box, null);
        return box.texts;
    }
}
