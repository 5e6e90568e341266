/*
 * Runs the upload screen against a local test server. With a stored username and password, opening
 * the screen for an IGC file uploads it. The test polls until the app marks the file uploaded,
 * then checks the status text and what the server stored. Without credentials, the screen sends
 * nothing, opens the accounts screen instead and finishes.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;
import com.rentatec.Settings;
import com.rentatec.flyme.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {
    /**
     * As a JUnit rule, the server is started before and stopped after each test, so received files
     * never carry over between tests.
     */
    @Rule public AppTestSupport.Server server = new AppTestSupport.Server();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApp();
    }

    @Test
    public void uploadsTheTrackWithTheAccountAndMarksItUploaded() throws Exception {
        // Both values are stored under the same account key, which the upload reads to fill its
        // user and password fields.
        Settings.setUserUsername("rentatec", "pilot");
        Settings.setUserPassword("rentatec", "secret");
        AppTestSupport.writeIgc("flight.igc", new float[][]{{46.1f, 14.2f, 900}, {46.2f, 14.3f, 950}});

        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class,
                new Intent().putExtra("igcname", "flight.igc")).setup().get();
        TextView status = upload.findViewById(R.id.upload_status);
        // The upload runs off the test thread, so the test polls the uploaded flag instead of
        // checking at once.
        AppTestSupport.waitFor(() -> FlyMeApplication.appState.isUploaded("flight.igc"));

        assertTrue(status.getText().toString().startsWith(upload.getString(R.string.uploaded_ok)));
        // Each received upload is a subdirectory of upload-igc, holding the sent file and a
        // fields.txt with the form fields.
        File[] received = server.received("upload-igc").listFiles();
        assertEquals(1, received.length);
        assertTrue(new File(received[0], "flight.igc").isFile());
        String fields = new String(Files.readAllBytes(new File(received[0], "fields.txt").toPath()), "UTF-8");
        // Passing the fields text as the message shows what the server got when the check fails.
        assertTrue(fields, fields.contains("user=pilot") && fields.contains("password=secret"));
    }

    @Test
    public void withoutAnAccountTheAccountsScreenOpensAndNothingIsSent() throws Exception {
        AppTestSupport.writeIgc("flight.igc", new float[][]{{46.1f, 14.2f, 900}, {46.2f, 14.3f, 950}});
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class,
                new Intent().putExtra("igcname", "flight.igc")).setup().get();

        assertEquals(AccountsActivity.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
        assertTrue(upload.isFinishing());
        // Gives any background upload 300 ms to reach the server, so that the absence check below
        // means nothing was sent.
        Thread.sleep(300);
        // The upload-igc folder is only created when something arrives, so its absence shows that
        // no upload was made.
        assertFalse(server.received("upload-igc").exists());
    }
}
