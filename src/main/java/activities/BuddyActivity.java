/*
 * Lists the aircraft from the pilot registry as possible livetrack goals, narrowed by the search
 * text. Picking one sets it as the task navigator's goal under its callsign, saves it, broadcasts
 * event 7 and closes. When there is no registry, or it isn't loaded, a "no files" view is shown. A
 * button leads to the options screen.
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

import livetrack.OtherAircraft;
import livetrack.PilotRegistry;

import app.list.PoiListAdapter;

import types.PoiPoint;

import java.util.ArrayList;
import java.util.List;

public class BuddyActivity extends Activity {

    ListView listView;
    EditText searchField;
    PoiListAdapter poiAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buddy);

        searchField = findViewById(R.id.search);
        listView = findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Every item comes from the registry's aircraft values, which the cast to
                // OtherAircraft relies on.
                PoiPoint wayPoint = poiAdapter.getPoint(position);
                FlyMeApplication.taskNavigator.setGoal(wayPoint, ((OtherAircraft) wayPoint).callsign);
                Settings.saveLivetrackGoal(FlyMeApplication.taskNavigator);
                FlyMeApplication.broadcastEvent(7);
                finish();
            }
        });

        // Filled once at creation; aircraft that change later are not shown until the screen is
        // reopened.
        List poiList = new ArrayList();
        PilotRegistry reg = FlyMeApplication.pilotRegistry;
        if(reg!=null)
            poiList.addAll(reg.aircraft.values());

        poiAdapter = new PoiListAdapter(this, R.layout.adapter_goal, poiList);
        listView.setAdapter(poiAdapter);
        reg = FlyMeApplication.pilotRegistry;
        // With a registry that exists but isn't loaded, its aircraft are still listed under the
        // notice.
        if(reg==null || !reg.isLoaded()) {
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

    public void onClickLivetrackSettings(View v) {
        Intent intent = new Intent(this, OptionsActivity.class);
        FlyMeApplication.launchIntent(this, intent);
        // Closing here means that going back from the options screen skips this list.
        finish();
    }
}
