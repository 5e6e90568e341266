/*
 * Uploads one recorded track (extra "igcname", a file of the igc directory) to the web server
 * with the account stored on the Accounts screen, marks it as uploaded in DataCache when the
 * server answers "ok ...", and shows the server's answer. Without a stored account the Accounts
 * screen is opened instead.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings;
import com.rentatec.Settings2;
import com.rentatec.flyme.R;

import java.util.HashMap;

public class UploadActivity extends AppCompatActivity {

    String igcName;
    TextView statusView;
    ProgressBar progressBar;

    /** Runs on a background thread; returns the server's answer or null. */
    private String upload(String user, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user", user);
        params.put("password", password);
        params.put("fmid", Settings.getFmid());
        params.put("civlid", Settings.getCivlId());
        params.put("full_name", Settings.getFullName());
        params.put("glider_model", Settings.getGliderModel());

        HashMap<String, String> fileParams = new HashMap<>();
        fileParams.put("igc", FlyMeApplication.getInstance().getIgcDirectory() + "/" + igcName);

        return Helper.uploadMultipart(Settings2.serverUrl + "/fly/upload-igc?fmid=" + Settings.getFmid(),
                params, fileParams, progress -> runOnUiThread(() -> progressBar.setProgress((Integer) progress)));
    }

    private void showResult(String result) {
        boolean success = result != null && result.startsWith("ok");
        if (success)
            FlyMeApplication.appState.setUploaded(igcName, result.substring(2).trim());
        progressBar.setProgress(100);
        statusView.setText(FlyMeApplication.resourceText(success ? R.string.uploaded_ok : R.string.upload_failed)
                + (result != null ? "\n" + result : ""));
    }

    public void onClickClose(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        statusView = findViewById(R.id.upload_status);
        progressBar = findViewById(R.id.upload_progress);

        igcName = getIntent().getStringExtra("igcname");
        if (igcName == null || igcName.isEmpty()) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.igc_filename)).setText(igcName);

        final String user = Settings.getUserUsername("rentatec");
        final String password = Settings.getUserPassword("rentatec");
        if (user == null || user.isEmpty()) {
            startActivity(new Intent(this, AccountsActivity.class));
            finish();
            return;
        }

        statusView.setText(R.string.uploading);
        new Thread(() -> {
            String result = upload(user, password);
            runOnUiThread(() -> showResult(result));
        }).start();
    }
}
