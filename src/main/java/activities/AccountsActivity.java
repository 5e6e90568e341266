/*
 * Edits a username and password per server picked in a spinner, with the fields always saved under
 * the previous server before the new one's values are loaded. onCreate shows the last used server
 * and keeps its key in serverKey. Each spinner selection stores the fields under serverKey, then
 * loads the newly selected server and updates serverKey. OK stores the current fields and, with
 * livetrack enabled and a "rentatec" username saved, turns POI on. Cancel closes without storing
 * the fields shown at that moment.
 */
package activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings;
import com.rentatec.Settings2;
import com.rentatec.flyme.R;

public class AccountsActivity extends AppCompatActivity {

    String serverKey;

    /**
     * With useSpinnerPosition true, the key is the sharepoints_values entry at the spinner's
     * position. Otherwise it is the last server, or "rentatec" if none, and the spinner is moved
     * to match. Either way that key's stored credentials fill both fields and the key is returned.
     */
    private String loadServerSettings(boolean useSpinnerPosition) {
        String server = null;
        if(useSpinnerPosition)
            server = Helper.getArrayItem(R.array.sharepoints_values, ((Spinner)(findViewById(R.id.server))).getSelectedItemPosition(), true);
        else {
            server = Settings.getLastServer();
            if(server == null)
                server = "rentatec";

            int pos = Helper.indexOfArrayItem(R.array.sharepoints_values, server);
            ((Spinner)(findViewById(R.id.server))).setSelection(pos);
        }

        String username = Settings.getUserUsername(server);
        String password = Settings.getUserPassword(server);
        ((EditText)findViewById(R.id.username)).setText(username);
        ((EditText)findViewById(R.id.password)).setText(password);
        return server;
    }

    /**
     * Must run before loadServerSettings overwrites the fields, or the edits would be lost or
     * saved under the wrong key.
     */
    private void storeCredentials(String server) {
        EditText text = findViewById(R.id.username);
        Settings.setUserUsername(server, text.getText().toString());
        text = findViewById(R.id.password);
        Settings.setUserPassword(server, text.getText().toString());
    }

    public void clickCancel(View v) {
        finish();
    }

    public void clickOk(View v) {
        storeCredentials(serverKey);
        if(Settings2.enableLivetrack) {
            // Reads the "rentatec" key whatever server was being edited.
            String username = Settings.getUserUsername("rentatec");
            if(username != null && !username.isEmpty())
                FlyMeApplication.getInstance().setPoiEnabled(true);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        final boolean continueUnregistered = getIntent().getBooleanExtra("continueUnregistered", false);

        // The last used server is shown first, so the first selection stores under its key.
        serverKey = loadServerSettings(false);
        Spinner spinner = findViewById(R.id.server);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View holder, int position, long id) {
                // Saves under the old key first, so switching servers never loses typed
                // credentials.
                storeCredentials(serverKey);
                serverKey = loadServerSettings(true);

                String username = Settings.getUserUsername(serverKey);
                // An empty saved username counts as none. When launched with continueUnregistered,
                // Cancel then offers to continue unregistered.
                if("".equals(username))
                    username = null;

                Button button = findViewById(R.id.dialogButtonCancel);
                if(continueUnregistered && username==null)
                    button.setText(R.string.continue_unregistered);
                else
                    button.setText(R.string.cancel);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
