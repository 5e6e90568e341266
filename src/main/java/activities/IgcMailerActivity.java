/*
 * Sends a stored IGC track, optionally zipped, to an email address through the server's mail-igc
 * endpoint. onResume takes the track name from the "igcname" extra, closing when it is missing,
 * and fills in the last used address. onClickSend saves the address, builds the file path and zips
 * into the temp folder when asked, then runs MailSendTask. The task shows a progress dialog,
 * uploads in the background, deletes any temporary zip and reports success when the reply starts
 * with "ok".
 */
package activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings;
import com.rentatec.Settings2;
import com.rentatec.flyme.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IgcMailerActivity extends AppCompatActivity {

    /**
     * Set by onClickSend before the task starts; the task's background thread reads them.
     */
    String igcName;
    private String comment, emailTo;
    private String igcPath;
    private boolean zipIt;

    class MailSendTask extends AsyncTask {
        private ProgressDialog progressDialog;

        private void updateProgress(Integer p) {
            // Called from the upload's progress callback; the dialog's maximum is 100.
            progressDialog.setProgress(p);
        }

        /**
         * The "igc" file part is igcPath, which points at the zip when zipping. The message is the
         * comment, a blank line and the user's full name, and fmid goes in the query string.
         */
        protected String sendMail(String... urls) {
            HashMap<String, String> fileParams = new HashMap<>();
            fileParams.put("igc", igcPath);

            HashMap<String, String> params = new HashMap<>();
            params.put("message", comment+"\n\n"+Settings.getFullName());
            params.put("mailto",emailTo);
            String fmid = Settings.getFmid();

            return Helper.uploadMultipart(Settings2.serverUrl+"/fly/mail-igc?fmid="+fmid, params, fileParams, progress -> updateProgress((Integer) progress));
        }

        protected void showResult(String result) {
            // When zipping, igcPath holds the temporary zip, so only the zip is deleted and the
            // track itself stays.
            if(zipIt) {
                File f = new File(igcPath);
                f.delete();
            }
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // A null reply, meaning no answer, counts as failure.
            boolean success = result!=null && result.startsWith("ok");
            String coreResult = FlyMeApplication.resourceText(success?R.string.mail_sent_ok:R.string.mail_sent_err);
            Helper.showAlertDialog(IgcMailerActivity.this, FlyMeApplication.resourceText(R.string.send_to_email), coreResult, success);
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            return sendMail((String[]) urls);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(IgcMailerActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancellable, so the user can't dismiss it mid-upload.
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.show();
        }
    }

    public void onClickCancel(View v) {
        finish();
    }

    public void onClickSend(View v) {
        emailTo = ((EditText)findViewById(R.id.email_to)).getText().toString();
        // An empty address does nothing and shows no message.
        if(emailTo.isEmpty())
            return;
        Settings.setEmailTo(emailTo);

        comment = ((EditText)findViewById(R.id.igc_comment)).getText().toString();
        zipIt = ((CheckBox)findViewById(R.id.igc_zipit)).isChecked();

        String zipPath = null;
        try {
            // Rebuilt from the name on every send, so a zip path from an earlier attempt doesn't
            // carry over.
            igcPath = FlyMeApplication.getInstance().getIgcDirectory() + "/" + igcName;
            if(zipIt) {
                zipPath = FlyMeApplication.getStorage().getTempDir()+"/"+igcName+".zip";
                Helper.zipFiles(new String[]{igcPath}, zipPath);
                igcPath = zipPath;
            }
        } catch (IOException e) {
            // Only the unfinished zip is removed; the track itself stays, and nothing is sent.
            if(zipIt) {
                File f = new File(zipPath);
                f.delete();
            }
            Helper.showAlertDialog(this, FlyMeApplication.resourceText(R.string.send_to_email), e.getLocalizedMessage(), true);
            return;
        }

        // doInBackground casts its parameters to String[], so a String[] must be passed
        new MailSendTask().execute(new String[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_igc_mailer);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on each resume, so a new intent's track name is picked up.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            igcName = bundle.getString("igcname");
        }

        // Without a track name there is nothing to send, so the screen closes.
        if (igcName==null || igcName.length()==0) {
            finish();
            return;
        }

        String email = Settings.getEmailTo();
        if(email!=null)
            ((EditText)findViewById(R.id.email_to)).setText(email);

        TextView v = findViewById(R.id.igc_filename);
        v.setText(igcName);
     }

}
