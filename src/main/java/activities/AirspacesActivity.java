/*
 * Lists the files in the external "airspaces" folder as checkboxes, ticked when their name is in
 * the stored airspace selection. The ticked names are written back on pause. The list is rebuilt
 * on every resume, so files imported from the document picker or fetched by the cloud picker
 * appear when the user returns. Ticked files can also be deleted after a confirmation dialog.
 */
package activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings;
import com.rentatec.flyme.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AirspacesActivity extends AppCompatActivity {

    LinearLayout airspacesContainer;

    /**
     * Clears the container first so repeated resumes don't duplicate rows. If the folder path is
     * null or listing fails, the list stays empty.
     */
    private void populateList() {
        airspacesContainer.removeAllViews();
        Set<String> selected = Settings.getAirspaceFiles();

        String path = FlyMeApplication.getStorage().getExternalSubdir("airspaces");
        if(path==null)
            return;
        File f = new File(path);

        String[] names = f.list();
        if(names == null)
            return;

        // Natural String order is case-sensitive, so "B.txt" sorts before "a.txt".
        Arrays.sort(names);
        int padding = Helper.dpToPx(8.0f);
        for (String name : names) {
            boolean checked = selected.contains(name);
            CheckBox cb = new CheckBox(this);
            cb.setChecked(checked);
            cb.setText(name);
            cb.setPadding(0, padding, 0, padding);
            airspacesContainer.addView(cb);
        }
    }

    /**
     * Replaces the whole stored set with the ticked names, so names of files no longer on disk
     * drop out. The cast holds because populateList adds only CheckBoxes.
     */
    private void saveSelection() {
        Set<String> selected = new HashSet<>();
        for(int i=0; i<airspacesContainer.getChildCount(); i++) {
            CheckBox cb = (CheckBox) airspacesContainer.getChildAt(i);
            if (cb.isChecked())
                selected.add(cb.getText().toString());
        }
        Settings.setAirspaceFiles(selected);
    }

    /**
     * Matched in onActivityResult to recognise the document picker's reply.
     */
    private final static int PICK_FILE_REQUEST_CODE = 12349;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FILE_REQUEST_CODE && data != null) {
            Uri treeUri = data.getData();
            importFile(this, treeUri, "airspaces");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Copies the picked file into the storage folder under its own name (WaypointsActivity too). */
    static void importFile(Context context, Uri treeUri, String folder) {
        String name = Helper.getFileName(context, treeUri);
        String dir = FlyMeApplication.getStorage().getExternalSubdir(folder);
        String targetPath = dir + "/" + name;
        try {
            // Comparing canonical paths rejects names that would leave the folder. For example,
            // "../x.txt" resolves to the folder's parent, the parents differ, an IOException is
            // thrown and nothing is copied.
            File base = new File(dir + "/").getCanonicalFile();
            File target = new File(targetPath).getCanonicalFile();
            if (!base.equals(target.getParentFile()))
                throw new IOException("Invalid file name: " + name);
            Helper.copyUriToFile(context,treeUri,targetPath);
        } catch (IOException e){
            // Failures are only logged; the user gets no message.
            FlyMeApplication.logException(e);
        }
    }

    public void onClickDeleteChecked(MenuItem m) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete)
                .setMessage(R.string.sure_delete_files)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String path = FlyMeApplication.getStorage().getExternalSubdir("airspaces");
                        // Uses the current ticks, including ones not yet saved. After the refresh
                        // the boxes show the stored selection again, which still names deleted
                        // files until onPause saves.
                        for(int i=0; i<airspacesContainer.getChildCount(); i++) {
                            CheckBox cb = (CheckBox) airspacesContainer.getChildAt(i);
                            if (cb.isChecked()) {
                                String filename = path+"/"+cb.getText().toString();
                                File f = new File(filename);
                                f.delete();
                            }
                        }
                        refreshList(AirspacesActivity.this);
                    }
                })
                .setNegativeButton(R.string.no, null).show();
    }

    public void onClickDownloadFromCloud(MenuItem m) {
        Intent intent = new Intent(this,CloudPickerActivity.class);
        intent.putExtra("type", 1);
        FlyMeApplication.launchIntent(this, intent);
    }

    public void onClickOpenFromSdcard(MenuItem menu) {
        // Any text MIME type can be picked; the chosen Uri returns through onActivityResult.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("text/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, PICK_FILE_REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airspaces);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        myToolbar.setSubtitle(FlyMeApplication.getStorage().getRelativeExternal("airspaces"));
        airspacesContainer = findViewById(R.id.airspaces_container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.airspaces_toolbar, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving happens before the session is closed.
        saveSelection();
        FlyMeApplication.closeSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList(this);
    }

    static void refreshList(AirspacesActivity activity) {
        activity.populateList();
    }
}
