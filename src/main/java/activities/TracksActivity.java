/*
 * Lists the recorded IGC tracks of the igc directory, newest first, through TrackListAdapter. A
 * tap opens the track on MapsActivity. The list is read again on every resume, so a track deleted
 * on the map screen is gone when the user comes back.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.list.TrackListAdapter;

import com.rentatec.FlyMeApplication;
import com.rentatec.flyme.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class TracksActivity extends AppCompatActivity {

    ListView listView;
    final ArrayList<String> trackNames = new ArrayList<String>();

    private void populateList() {
        trackNames.clear();
        File[] files = new File(FlyMeApplication.getInstance().getIgcDirectory()).listFiles();
        if (files != null) {
            // newest first
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".igc"))
                    trackNames.add(f.getName());
            }
        }
        listView.setAdapter(new TrackListAdapter(this, R.layout.adapter_track, trackNames));
    }

    private void openTrack(int position) {
        Intent intent = new Intent(this, MapsActivity.class);
        intent.putExtra("igcname", trackNames.get(position));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracks);

        listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setOnItemClickListener((parent, view, position, id) -> openTrack(position));
    }

    @Override
    protected void onResume() {
        super.onResume();
        populateList();
    }
}
