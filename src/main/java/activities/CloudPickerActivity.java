/*
 * Lists the files the web server offers for one kind of data and downloads the picked one into
 * the matching folder. Started with int extra "type": 1 = airspaces (AirspacesActivity), 9 = tasks
 * (TasksActivity). The list is the plain text answer of GET <server>/files/flyme/<folder>/, one
 * file name a line; the download runs through FileDownloadTask, whose end (event 14) closes this
 * screen so the list screen shows the new file.
 */
package activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rentatec.FileDownloadTask;
import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings2;
import com.rentatec.flyme.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

public class CloudPickerActivity extends AppCompatActivity {

    String folder;
    ListView listView;
    final ArrayList<String> fileNames = new ArrayList<String>();
    private BroadcastReceiver receiver;

    static String folderOf(int type) {
        return type == 1 ? "airspaces" : "tasks";
    }

    private String listUrl() {
        return Settings2.serverUrl + "/files/flyme/" + folder + "/";
    }

    /** Runs on a background thread; null when the server can't be reached. */
    private ArrayList<String> loadList() {
        ArrayList<String> names = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(listUrl()).openStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty())
                        names.add(line);
                }
            } finally {
                reader.close();
            }
        } catch (Exception ex) {
            if (Helper.fallbackToHttp(ex))
                return loadList();
            return null;
        }
        return names;
    }

    private void showList(ArrayList<String> names) {
        fileNames.clear();
        if (names == null) {
            ((TextView) findViewById(R.id.empty)).setText(R.string.net_error);
        } else {
            fileNames.addAll(names);
            ((TextView) findViewById(R.id.empty)).setText(R.string.no_files);
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileNames));
    }

    private void download(int position) {
        String url = listUrl() + Uri.encode(fileNames.get(position));
        String destDir = FlyMeApplication.getStorage().getExternalSubdir(folder) + "/";
        new FileDownloadTask().start(destDir, url, this);
    }

    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("event", 0) == 14)
                finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_picker);

        folder = folderOf(getIntent().getIntExtra("type", 9));
        getSupportActionBar().setTitle(folder);

        listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setOnItemClickListener((parent, view, position, id) -> download(position));

        new Thread(() -> {
            ArrayList<String> names = loadList();
            runOnUiThread(() -> showList(names));
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        receiver = new DownloadReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("local-action"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        receiver = null;
        super.onPause();
    }
}
