/*
 * Task editor. Extra "taskname" names the task file in the tasks folder: an existing file as
 * TasksActivity lists it ("demo-task.cup"), or a new name without extension ("task-3"), which is
 * saved as "task-3.cup". Turnpoints are added from the loaded waypoints (FlyMeApplication.trackList);
 * a tap on a point sets its type (turnpoint, start, goal), its radius, moves or removes it. The
 * start gate and the goal are edited in TaskStartDialog / TaskEndDialog, which call onTaskChanged
 * and refresh. Save writes the task as a SeeYou .cup file (the format TaskParser reads).
 */
package activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.feature.RoutePoint;
import app.feature.Task;
import app.feature.TaskEndDialog;
import app.feature.TaskParser;
import app.feature.TaskStartDialog;

import com.rentatec.FlyMeApplication;
import com.rentatec.Format;
import com.rentatec.flyme.R;

import dialogmenu.DialogMenu;

import types.PoiPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Locale;

public class TaskActivity extends AppCompatActivity {

    Task task;
    String fileName;
    ListView listView;
    ArrayAdapter<String> adapter;
    final ArrayList<String> rows = new ArrayList<String>();

    private String taskPath() {
        return FlyMeApplication.getStorage().getExternalSubdir("tasks") + "/" + fileName;
    }

    /** Called by the start/end dialogs after they changed the task. */
    public void onTaskChanged() {
        task.updateIndices();
        if (task.points.size() > 0)
            task.recalculateDistances();
    }

    /** Shows the points and the task length again. */
    public void refresh() {
        rows.clear();
        for (int i = 0; i < task.points.size(); i++) {
            RoutePoint p = task.points.get(i);
            String type = p.isStart ? " (" + getString(R.string.tp_start) + ")" : p.isGoal ? " (" + getString(R.string.tp_goal) + ")" : "";
            rows.add((i + 1) + ". " + p.name + type + ", R " + Math.round(p.radius * 1000) + " m");
        }
        adapter.notifyDataSetChanged();
        ((TextView) findViewById(R.id.task_summary)).setText(
                Format.formatDistance(task.totalLength()) + " " + Format.getDistanceUnit()
                        + String.format(Locale.US, ", %s %02d:%02d", getString(R.string.task_start_gate), task.startTime.hour, task.startTime.minute));
    }

    public void onClickAddPoint(View v) {
        final ArrayList waypoints = FlyMeApplication.trackList;
        if (waypoints == null || waypoints.size() == 0) {
            Toast.makeText(this, R.string.no_waypoints, Toast.LENGTH_LONG).show();
            return;
        }
        String[] names = new String[waypoints.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((PoiPoint) waypoints.get(i)).name;

        new AlertDialog.Builder(this)
                .setTitle(R.string.add_turnpoint)
                .setItems(names, (dialog, which) -> addPoint((PoiPoint) waypoints.get(which)))
                .show();
    }

    private void addPoint(PoiPoint wp) {
        task.points.add(RoutePoint.at(wp));
        onTaskChanged();
        refresh();
    }

    public void onClickStart(View v) {
        TaskStartDialog.open(this, task);
    }

    public void onClickEnd(View v) {
        TaskEndDialog.open(this, task);
    }

    public void onClickSave(View v) {
        if (task.points.size() == 0) {
            Toast.makeText(this, R.string.task_empty, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            writeTask();
        } catch (IOException e) {
            FlyMeApplication.logException(e);
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // an active task is loaded again so that navigation follows the edit
        if (Task.current != null && fileName.equals(Task.current.name))
            Task.load(fileName);
        Toast.makeText(this, R.string.task_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void showPointMenu(final int index) {
        final RoutePoint point = task.points.get(index);
        DialogMenu menu = new DialogMenu(this, point.name) {
            @Override
            public boolean onItemSelected(int id) {
                switch (id) {
                    case 1:
                        point.isStart = false;
                        point.isGoal = false;
                        break;
                    case 2:
                        for (RoutePoint p : task.points) p.isStart = false;
                        point.isStart = true;
                        point.isGoal = false;
                        break;
                    case 3:
                        for (RoutePoint p : task.points) p.isGoal = false;
                        point.isGoal = true;
                        point.isStart = false;
                        break;
                    case 4:
                        askRadius(point);
                        return true;
                    case 6:
                        task.points.remove(index);
                        break;
                }
                onTaskChanged();
                refresh();
                return true;
            }
        };
        menu.addItem(1, getString(R.string.tp_turnpoint));
        menu.addItem(2, getString(R.string.tp_start));
        menu.addItem(3, getString(R.string.tp_goal));
        menu.addItem(4, getString(R.string.tp_radius));
        menu.addItem(6, getString(R.string.tp_remove));
        menu.setSelectedId(point.isStart ? 2 : point.isGoal ? 3 : 1);
        menu.showMenu();
    }

    private void askRadius(final RoutePoint point) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(Math.round(point.radius * 1000)));
        new AlertDialog.Builder(this)
                .setTitle(R.string.tp_radius)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    try {
                        point.radius = Integer.parseInt(input.getText().toString()) / 1000f;
                    } catch (NumberFormatException e) {
                        return;
                    }
                    onTaskChanged();
                    refresh();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static String cupCoordinate(float value, boolean latitude) {
        float abs = Math.abs(value);
        int degrees = (int) abs;
        float minutes = (abs - degrees) * 60;
        char hemisphere = latitude ? (value >= 0 ? 'N' : 'S') : (value >= 0 ? 'E' : 'W');
        return String.format(Locale.US, latitude ? "%02d%06.3f%c" : "%03d%06.3f%c", degrees, minutes, hemisphere);
    }

    private static String quote(String name) {
        return name.replace("\"", "\"\"");
    }

    private static String clock(int hour, int minute) {
        return String.format(Locale.US, "%02d:%02d:00", hour, minute);
    }

    /**
     * SeeYou .cup: the points as waypoint lines, then the task line (task name, takeoff = first
     * point, the points in order), the start gate and one ObsZone line per point (R1 = radius;
     * Style=2 marks the start, Style=3 the goal; Line=1 on the last point makes the goal a line).
     */
    void writeTask() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("name,code,country,lat,lon,elev,style,rwdir,rwlen,freq,desc\n");
        ArrayList<String> written = new ArrayList<String>();
        for (RoutePoint p : task.points) {
            if (written.contains(p.name)) continue;
            written.add(p.name);
            sb.append('"').append(quote(p.name)).append("\",\"").append(quote(p.name)).append("\",,")
                    .append(cupCoordinate(p.lat, true)).append(',').append(cupCoordinate(p.lon, false)).append(',')
                    .append(p.altitude).append(".0m,1,,,,\n");
        }
        sb.append("-----Related Tasks-----\n");
        String taskName = fileName.endsWith(".cup") ? fileName.substring(0, fileName.length() - 4) : fileName;
        sb.append('"').append(taskName).append('"');
        sb.append(",\"").append(quote(task.points.get(0).name)).append('"');
        for (RoutePoint p : task.points)
            sb.append(",\"").append(quote(p.name)).append('"');
        sb.append('\n');

        // the start gate only applies to a task with a start point (the parser then time-gates it)
        boolean hasStart = false;
        for (RoutePoint p : task.points) hasStart |= p.isStart;
        if (hasStart) {
            int duration = (task.endTime.hour * 60 + task.endTime.minute) - (task.startTime.hour * 60 + task.startTime.minute);
            if (duration < 0) duration += 24 * 60;
            sb.append("Options,NoStart=").append(clock(task.startTime.hour, task.startTime.minute))
                    .append(",TaskTime=").append(clock(duration / 60, duration % 60))
                    .append(",InOrder=").append(task.inOrder ? 1 : 0).append('\n');
        }

        int last = task.points.size() - 1;
        for (int i = 0; i <= last; i++) {
            RoutePoint p = task.points.get(i);
            sb.append("ObsZone=").append(i)
                    .append(",Style=").append(p.isStart ? 2 : p.isGoal ? 3 : 1)
                    .append(",R1=").append(Math.round(p.radius * 1000)).append('m');
            if (i == last) sb.append(",Line=").append(task.lineGoal ? 1 : 0);
            sb.append('\n');
        }

        Writer out = new OutputStreamWriter(new FileOutputStream(taskPath()), "UTF-8");
        try {
            out.write(sb.toString());
        } finally {
            out.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);

        String name = getIntent().getStringExtra("taskname");
        if (name == null) {
            finish();
            return;
        }
        fileName = name.endsWith(".cup") ? name : name + ".cup";

        if (new File(taskPath()).exists())
            task = TaskParser.parse(fileName);
        if (task == null)
            task = new Task();
        task.name = fileName;
        getSupportActionBar().setTitle(fileName);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> showPointMenu(position));

        onTaskChanged();
        refresh();
    }
}
