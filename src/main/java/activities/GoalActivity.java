/*
 * Shows the waypoints of the application's track list with a search filter. Picking one sets it as
 * the navigator's goal, saves it and broadcasts event 7. It also returns the pick to the caller
 * with RESULT_OK as a serialized FlightStatus in the "goal" extra. An empty track list shows the
 * "no files" view; a button opens the waypoints screen.
 */
package activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.rentatec.FlyMeApplication;
import com.rentatec.Settings;
import com.rentatec.flyme.R;

import geo.FlightStatus;

import types.PoiPoint;

import app.list.PoiListAdapter;

public class GoalActivity extends Activity {

    ListView listView;
    EditText searchField;
    PoiListAdapter poiAdapter;


    private void onWaypointPicked(AdapterView<?> a, View v, int position, long id) {
        PoiPoint wayPoint = poiAdapter.getPoint(position);
        // A separate FlightStatus is built only so the pick can be serialized into the result
        // intent.
        FlightStatus flightPlan = new FlightStatus();
        flightPlan.setGoal(wayPoint,0);
        // The opener uses startActivity, so the pick goes to the navigator here as well.
        FlyMeApplication.navigator.setGoal(wayPoint, 0);
        Settings.saveGoal(FlyMeApplication.navigator);
        FlyMeApplication.broadcastEvent(7);
        Intent data = new Intent();
        data.putExtra("goal", flightPlan.serialize());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goal);

        searchField = findViewById(R.id.search);
        listView = findViewById(R.id.list);
        listView.setOnItemClickListener((a, v, p, i) -> onWaypointPicked(a, v, p, i));
        poiAdapter = new PoiListAdapter(this, R.layout.adapter_goal, FlyMeApplication.trackList);
        listView.setAdapter(poiAdapter);
        // Checked once at creation; the notice is not updated while the screen is open.
        if(FlyMeApplication.trackList.size()==0) {
            LinearLayout nofilesView = findViewById(R.id.nofiles);
            nofilesView.setVisibility(View.VISIBLE);
        }

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on the text as it is after the keystroke.
                poiAdapter.getFilter().filter(s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    public void onClickWPSettings(View v) {
        Intent intent = new Intent(this, WaypointsActivity.class);
        FlyMeApplication.launchIntent(this, intent);
        // Closing means that returning from the waypoints screen doesn't land back on a stale
        // list.
        finish();
    }
}
